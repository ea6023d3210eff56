package jetbrains.gap.resource.monitoring

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.UriInfo

import mu.NamedKLogging

/**
 * Logs sub collections with more than THRESHOLD entities rendered
 * by default THRESHOLD is 0 so if you want report just add -Djetbrains.gap.serialization.subcollection.threshold=1
 * and change logging configuration for jetbrains.gap.SubCollectionsMonitor logger
 */
open class GAPMonitorLongSubCollectionsFeature : Feature {
    companion object {
        val subCollectionLogger = NamedKLogging("jetbrains.gap.SubCollectionsMonitor").logger
        /**
         * Read on every access. Unlike the duplicated-objects feature, only positive values enable
         * monitoring.
         */
        val THRESHOLD: Int get() = System.getProperty("jetbrains.gap.serialization.subcollection.threshold", "0").toInt()
        val ENABLED: Boolean get() = THRESHOLD > 0
        /**
         * Null when no request URI is held for this thread.
         */
        val uriInfo: UriInfo? get() = GapMonitoringRequestHolder.uriInfoRef.get()
    }

    override fun configure(context: FeatureContext): Boolean {
        if (ENABLED) {
            // Registers only the request holder, which makes the request URI available for log
            // lines.
            context.register(GapMonitoringRequestHolder::class.java)
        }
        return true
    }
}
