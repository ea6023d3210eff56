/*
 * Per-thread serialization cancellation policy, plus a timeout that is read once from a system
 * property and defaults to 10000.
 */
package jetbrains.gap.resource.pojo

const val SERIALIZATION_TIMEOUT_PROPERTY_NAME = "jetbrains.gap.serialization.timeout"

val SERIALIZATION_TIMEOUT by lazy {
    // A value that is not a number makes toLong throw on first access.
    System.getProperty(SERIALIZATION_TIMEOUT_PROPERTY_NAME, "10000").toLong()
}

fun getCancellationPolicy(): GAPSerializationCancellationPolicy? {
    // With no policy set on this thread, a default that never cancels is returned.
    return policy.get() ?: disabledCancellationPolicy
}

private val disabledCancellationPolicy = object : GAPSerializationCancellationPolicy {}

internal val policy = ThreadLocal<GAPSerializationCancellationPolicy>()
