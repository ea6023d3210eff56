/*
 * Read-only view over an iterable-valued property that keeps the sequence wrapper's reading and
 * filtering and serves each element through a resource that can resolve sub-resources.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter

import kotlin.reflect.KProperty1

open class IterableValueWithSubResources<Type : Entity, Target : Entity> constructor(entity: Type, property: KProperty1<Type, Iterable<Target>>, filter: ((Type, Any) -> Boolean)? = null) : ReadOnlySequenceWithSubResources<Type, Target>(entity, property, filter) {
    /**
     * Builds a new anonymous resource on every call.
     */
    override fun getElementResource(element: Target): Any = object : ReadOnlyEntityWithSubResources<Target>(element), DelegateBasedSubResourceGetter<Target> {}
}
