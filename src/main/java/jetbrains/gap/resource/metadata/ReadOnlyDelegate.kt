/*
 * Contract for read-only delegates that also filter values; resource and filter return a
 * ReadOnlyDelegate, so configuration calls can be chained.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.properties.ReadOnlyProperty

interface ReadOnlyDelegate<R : Entity, T> : ReadOnlyProperty<R, T>, ValueFilter<R> {
    fun resource(resource: ReadOnlyResourceFactory<R, T>): ReadOnlyDelegate<R, T>
    fun filter(filter: (R, Any?) -> Boolean): ReadOnlyDelegate<R, T>
    val resource: ReadOnlyResourceFactory<R, T>?
    val filter: ((R, Any?) -> Boolean)?
}
