/*
 * Presents an iterable property of a parent entity as a read-only sequence resource. all reads the
 * property again on each access. applySecurity narrows the result with the optional filter, which
 * is bound to the parent. getElementResource wraps each element.
 */
package jetbrains.gap.resource.components.impl.delegate

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.toSequenceIfNeeded
import jetbrains.gap.resource.components.SequenceGetter

import kotlin.reflect.KProperty1

open class ReadOnlySequenceWithSubResources<ParentType : Entity, Type : Entity> constructor(val parent: ParentType, val property: KProperty1<ParentType, Iterable<Type>>, val filter: ((ParentType, Any) -> Boolean)? = null) : SequenceGetter<Type> {

    override val all: Sequence<Type> get() {
        try {
            try {
                return property.get(parent).toSequenceIfNeeded()
            } catch (e: InvocationTargetException) {
                // Unwrapping makes the getter's own exception propagate, so a ClassCastException
                // it throws is caught by the outer block and becomes a 400.
                throw e.targetException
            }
        } catch (e: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. This property only accepts ${property.returnType}-type value.", e)
        }
    }

    override fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        if (filter != null) {
            // Lazy: the filter runs as the sequence is consumed, and with no filter every value
            // passes.
            return values.filter { filter.invoke(parent, it) }
        }
        return values
    }

    override fun getElementResource(element: Type): Any = ReadOnlyEntityWithSubResources(element)
}
