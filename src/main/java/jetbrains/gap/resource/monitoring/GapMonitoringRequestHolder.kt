/*
 * Holds the current request's UriInfo in a thread-local for the monitoring features. It registers
 * the URI provider filter and interceptor once.
 */
package jetbrains.gap.resource.monitoring

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.UriInfo

class GapMonitoringRequestHolder : Feature {
    companion object {
        internal val uriInfoRef = ThreadLocal<UriInfo>()
    }

    override fun configure(context: FeatureContext): Boolean {
        // Checking whether the holder is already enabled keeps several features from registering
        // the providers twice.
        if (!context.configuration.isEnabled(GapMonitoringRequestHolder::class.java)) {
            context.register(GapURIInfoProviderFilter::class.java)
            context.register(GapURIInfoProviderWriterInterceptor::class.java)
        }
        return true
    }
}
