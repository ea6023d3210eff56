/*
 * The clock starts at construction. needToCancel becomes true only once elapsed milliseconds
 * strictly exceed timeout, and cancel throws.
 */
package jetbrains.gap.resource.pojo

class TimeBasedSerializationCancellationPolicy(val timeout: Long = SERIALIZATION_TIMEOUT): GAPSerializationCancellationPolicy {
    private val serializationStartTime = System.currentTimeMillis()

    override fun needToCancel(): Boolean {
        return System.currentTimeMillis() - serializationStartTime > timeout
    }

    override fun cancel() {
        throw ResponseSerializationTimedOut()
    }
}
