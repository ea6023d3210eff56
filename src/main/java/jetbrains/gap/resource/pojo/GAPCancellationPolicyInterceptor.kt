/*
 * Clears the thread's cancellation policy after the response body is written, even when writing
 * throws.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
open class GAPCancellationPolicyInterceptor : WriterInterceptor {
    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            // Removing the policy keeps it from carrying over to the next request served on this
            // pooled thread.
            policy.remove()
        }
    }
}
