package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
open class CustomTypeResolverHeaderFilter : ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // Header names are checked in CUSTOM_TYPES_HEADER_NAMES order.
        val headers = CUSTOM_TYPES_HEADER_NAMES.map { requestContext.getHeaderString(it) }
        // Only exact, case-sensitive "true" or "false" counts; any other value or no header gives
        // null.
        val value = headers.firstOrNull { it == "true" || it == "false" }
        // set on every response, so that a response without a body can't leave its value to the next request
        customNameHeaderProvidedHolder.set(value?.toBoolean())
    }
}
