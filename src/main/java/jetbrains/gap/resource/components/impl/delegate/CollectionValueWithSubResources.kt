/*
 * Deprecated read-only view over a collection-valued property that reuses the sequence wrapper's
 * reading and filtering, but serves each element through a resource that also resolves
 * sub-resources.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter

import kotlin.reflect.KProperty1

@Deprecated("Collection is not required", ReplaceWith("IterableValueWithSubResources"))
open class CollectionValueWithSubResources<Type : Entity, Target : Entity> constructor(entity: Type, property: KProperty1<Type, Collection<Target>>, filter: ((Type, Any) -> Boolean)? = null) : ReadOnlySequenceWithSubResources<Type, Target>(entity, property, filter) {
    /**
     * Each call wraps the element in a new anonymous read-only entity resource.
     */
    override fun getElementResource(element: Target): Any = object : ReadOnlyEntityWithSubResources<Target>(element), DelegateBasedSubResourceGetter<Target> {}
}
