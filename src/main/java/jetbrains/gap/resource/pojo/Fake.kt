/*
 * Holds a shared default instance whose only property is null.
 */
package jetbrains.gap.resource.pojo

@Suppress("unused")
internal class Fake(val nothing: String? = null) {
    companion object {
        val INSTANCE: Fake = Fake()
    }
}
