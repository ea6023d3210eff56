/*
 * Read-only delegate whose value comes from calling getter, with the child security filter applied
 * unless another filter is passed.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.reflect.KProperty

class ReadOnlyDelegateImpl<R : Entity, T>(val getter: () -> T, resource: ReadOnlyResourceFactory<R, T>? = null,
                                          filter: ((R, Any?) -> Boolean)? = childSecurityFilter())
    : BaseReadOnlyDelegate<R, T>(resource, filter) {

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        // Calls getter on every read with no caching, and ignores thisRef.
        return getter()
    }

    override fun createCopy(resource: ReadOnlyResourceFactory<R, T>?, filter: ((R, Any?) -> Boolean)?) : ReadOnlyDelegate<R, T> {
        // The copy shares the same getter.
        return ReadOnlyDelegateImpl(getter, resource, filter)
    }
}
