/*
 * Request filter that copies a resource method's custom serialization timeout annotation into a
 * request property, where the response filter reads it.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

@Provider
open class GAPCustomSerializationTimeoutFilter : ContainerRequestFilter {

    @Context
    lateinit var requestInfo: ResourceInfo

    override fun filter(requestContext: ContainerRequestContext) {
        // ResourceInfo is available here because the filter runs after matching, when the resource
        // method is known.
        if (requestInfo.resourceMethod.isAnnotationPresent(GAPCustomSerializationTimeout::class.java)) {
            val annotation = requestInfo.resourceMethod.getAnnotation(GAPCustomSerializationTimeout::class.java)
            // The timeout is stored as a boxed Long, which matches the Long cast in the response
            // filter.
            requestContext.setProperty(SERIALIZATION_TIMEOUT_PROPERTY_NAME, annotation.timeout)
        }
    }
}
