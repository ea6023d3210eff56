/*
 * Deprecated factory that turns a collection-valued property of a parent entity into a read-only
 * sequence resource; the iterable factory takes its place.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

@Deprecated("Collection is not required", ReplaceWith("IterableValueResourceFactory"))
class CollectionValueResourceFactory<Type : Entity, Target : Entity> : ReadOnlyResourceFactory<Type, Collection<Target>> {
    /**
     * The property is read only later, when the returned wrapper's all is read.
     */
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Collection<Target>>, filter: ((Type, Any?) -> Boolean)?): Any {
        return CollectionValueWithSubResources(parent, property, filter)
    }
}
