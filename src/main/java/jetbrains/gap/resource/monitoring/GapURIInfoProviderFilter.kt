/*
 * Stores the request's URI info in a shared holder, but only for responses carrying an entity, so
 * that the body serialization that follows can read it.
 */
package jetbrains.gap.resource.monitoring

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
class GapURIInfoProviderFilter : ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // only a body is written through GapURIInfoProviderWriterInterceptor, which removes it again
        if (responseContext.hasEntity()) GapMonitoringRequestHolder.uriInfoRef.set(requestContext.uriInfo)
    }
}
