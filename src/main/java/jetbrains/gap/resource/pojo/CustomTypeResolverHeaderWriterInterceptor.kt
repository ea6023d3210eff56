/*
 * Writes the body, then clears the custom-types flag that the response filter set; the lowest
 * priority value makes this the outermost writer interceptor.
 */
package jetbrains.gap.resource.pojo

import javax.annotation.Priority
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
@Priority(Int.MIN_VALUE)
open class CustomTypeResolverHeaderWriterInterceptor : WriterInterceptor {

    override fun aroundWriteTo(context: WriterInterceptorContext) {
        context.proceed()
        customNameHeaderProvidedHolder.remove()
    }
}
