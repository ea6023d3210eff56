/*
 * Installs a time-based cancellation policy on the current thread before the response entity is
 * written.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
open class GAPCancellationPolicyResponseFilter : ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // A timeout set per request by the custom timeout filter takes priority; the cast accepts
        // only a Long, and anything else falls back to the global value.
        policy.set(TimeBasedSerializationCancellationPolicy(requestContext.getProperty(SERIALIZATION_TIMEOUT_PROPERTY_NAME) as? Long
                ?: SERIALIZATION_TIMEOUT))
    }
}
