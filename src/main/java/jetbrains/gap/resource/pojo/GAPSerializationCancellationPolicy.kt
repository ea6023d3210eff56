/*
 * Cancellation hooks whose defaults never cancel and do nothing.
 */
package jetbrains.gap.resource.pojo

interface GAPSerializationCancellationPolicy {
    fun needToCancel() = false
    fun cancel() {}
}
