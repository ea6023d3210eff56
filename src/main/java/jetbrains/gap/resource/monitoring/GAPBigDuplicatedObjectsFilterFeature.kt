/*
 * Tracks, per request thread, how many fields each entity gets while it is serialized, and logs
 * entities rendered too often with too many fields. serializationStarted pushes a monitor for the
 * entity, increment adds to the monitor on top of the stack, and serializationFinished pops it and
 * counts the entity id in a per-request map. reportAndClear logs counts above OBJECTS_THRESHOLD
 * and drops both thread-locals. onRequestBegin must run first on the thread, because the other
 * calls read its thread-locals. For example, with fields_threshold=1 and the default
 * objects_threshold of 10, an id rendered 11 times with 2 fields each gives one log line.
 */
package jetbrains.gap.resource.monitoring

import java.util.Stack

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext

import jetbrains.gap.resource.Entity

import mu.KLogging
import mu.NamedKLogging

/**
 * Logs number of same entities rendered to json with more than threshold properties
 * by default FIELDS_THRESHOLD is 0 so if you want report just add -Djetbrains.gap.serialization.duplicated_objects.fields_threshold=1
 * and change logging configuration for jetbrains.gap.BigDuplicatedObject logger
 */
open class GAPBigDuplicatedObjectsFilterFeature : Feature {

    companion object : KLogging() {
        /**
         * Runs code only on threads where a UriInfo is held. Any Throwable is logged rather than
         * thrown, so monitoring never fails serialization.
         */
        private fun asEntityWithEnabledCheck(pojo: Any, code: (Entity) -> Unit) {
            try {
                if (ENABLED && GapMonitoringRequestHolder.uriInfoRef.get() != null && pojo is Entity) {
                    // entities whose id can't be read are skipped silently
                    val id = try {
                        pojo.id
                    } catch (e: Throwable) {
                        null
                    }
                    if (id != null) {
                        code(pojo)
                    }
                }
            } catch (ex: Throwable) {
                logger.error("Error from monitoring", ex)
            }
        }

        private val bigDuplicatedObjectLogger = NamedKLogging("jetbrains.gap.BigDuplicatedObject").logger

        /**
         * Both thresholds are re-read from system properties on each access. A non-numeric value
         * makes toInt throw NumberFormatException.
         */
        val FIELDS_THRESHOLD: Int get() = System.getProperty("jetbrains.gap.serialization.duplicated_objects.fields_threshold", "0").toInt()

        val OBJECTS_THRESHOLD: Int get() = System.getProperty("jetbrains.gap.serialization.duplicated_objects.objects_threshold", "10").toInt()

        /**
         * Any non-zero value enables tracking, negative ones included.
         */
        val ENABLED: Boolean get() = FIELDS_THRESHOLD != 0

        /**
         * Gives each request a fresh stack and map, discarding anything left from an earlier
         * request on this thread.
         */
        internal fun onRequestBegin() {
            stackHolder.set(Stack())
            counterHolder.set(HashMap())
        }

        private val stackHolder = ThreadLocal<Stack<ObjectPropertiesSerializationMonitor>>()
        private val counterHolder = ThreadLocal<MutableMap<String, CounterWithType>>()

        private val bigObjectCounter: MutableMap<String, CounterWithType> get() = counterHolder.get()

        private val uriInfo get() = GapMonitoringRequestHolder.uriInfoRef.get()

        fun serializationStarted(pojo: Any) {
            asEntityWithEnabledCheck(pojo) { entity ->
                val stack = stackHolder.get()
                // Drops a "MegaProxy" suffix and whatever follows it, so "XMegaProxy" is reported
                // as "X". Names without the suffix are kept whole.
                val type = entity.javaClass.simpleName.substringBefore("MegaProxy")
                stack.push(ObjectPropertiesSerializationMonitor(entity.id, type, 0))
            }
        }

        fun serializationFinished(pojo: Any) {
            asEntityWithEnabledCheck(pojo) { entity ->
                val counter = stackHolder.get().pop()
                if (counter.count > FIELDS_THRESHOLD) {
                    val type = entity.javaClass.simpleName.substringBefore("MegaProxy")
                    // Keyed by entity id, so the map counts repeats of the same object. The type
                    // is taken from its first counted rendering.
                    bigObjectCounter.computeIfAbsent(entity.id) { CounterWithType(type, 0) }.count += 1
                }
            }
        }

        fun increment(pojo: Any) {
            asEntityWithEnabledCheck(pojo) {
                // Nested entities push their own monitors, so each field is credited to the
                // innermost entity being serialized.
                val monitor = stackHolder.get().peek()
                monitor.count += 1
            }
        }

        internal fun reportAndClear() {
            val counter = bigObjectCounter
            if (counter.isNotEmpty()) {
                // Only ids counted more than OBJECTS_THRESHOLD times are logged, so 10 repeats
                // stay silent under the default.
                counter.values.filter { it.count > OBJECTS_THRESHOLD }.forEach {
                    bigDuplicatedObjectLogger.info("${it.count} same objects of type ${it.type} with more than $FIELDS_THRESHOLD fields rendered. Request: ${uriInfo?.requestUri?.toString()}")
                }
            }
            // Removing the thread-locals keeps pooled threads from carrying request state.
            stackHolder.remove()
            counterHolder.remove()
        }
    }

    override fun configure(context: FeatureContext): Boolean {
        if (ENABLED) {
            context.register(GapMonitoringRequestHolder::class.java)
            context.register(GAPBigDuplicatedObjectsProviderFilter::class.java)
            context.register(GAPBigDuplicatedObjectsWriterInterceptor::class.java)
        }
        return true
    }
}
