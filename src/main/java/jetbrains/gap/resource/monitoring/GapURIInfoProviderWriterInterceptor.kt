/*
 * Clears the holder's URI info after a response body is written; the finally block clears it even
 * when writing throws.
 */
package jetbrains.gap.resource.monitoring

import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
open class GapURIInfoProviderWriterInterceptor : WriterInterceptor {

    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            GapMonitoringRequestHolder.uriInfoRef.remove()
        }
    }
}
