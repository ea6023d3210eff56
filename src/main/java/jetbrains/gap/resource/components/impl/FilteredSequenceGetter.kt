/*
 * Exposes a collection property of a parent entity as a sequence and narrows it with the metadata
 * filter. all reads the property and converts it with toSequenceIfNeeded, mapping a
 * ClassCastException to BadRequestException. applySecurity keeps only the elements for which the
 * filter, given parent and element, returns true.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.toSequenceIfNeeded
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaType

interface FilteredSequenceGetter<ParentType : Entity, Type : Entity> : SequenceGetter<Type> {
    val parent: ParentType
    val property: KProperty1<ParentType, Collection<Type>>
    val meta: MetaData<ParentType, Collection<Type>>
    val baseType: KClass<out Type>
        get() = returnType(property.returnType.javaType)

    override val all: Sequence<Type> get() {
        return try {
            try {
                property.get(parent).toSequenceIfNeeded()
            } catch (e : InvocationTargetException) {
                throw e.targetException
            }
        } catch (e : ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. This property only accepts ${property.returnType}-type value.", e)
        }
    }

    override fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        val filter = meta.filter
        if (filter != null) {
            // Filtering is lazy: the filter runs for each element only as the returned sequence is
            // consumed, and with no filter the values pass through unchanged.
            return values.filter {
                filter.invoke(parent, it)
            }
        }
        return values
    }
}
