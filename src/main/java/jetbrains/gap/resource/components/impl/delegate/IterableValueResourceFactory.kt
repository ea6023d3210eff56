/*
 * Open factory that turns an iterable-valued property of a parent entity into a read-only sequence
 * resource with per-element sub-resources.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

open class IterableValueResourceFactory<Type : Entity, Target : Entity> : ReadOnlyResourceFactory<Type, Iterable<Target>> {
    /**
     * The filter is passed on unchanged and is applied later, per element.
     */
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Iterable<Target>>, filter: ((Type, Any?) -> Boolean)?): Any {
        return IterableValueWithSubResources(parent, property, filter)
    }
}
