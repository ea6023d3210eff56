/*
 * Exposes a single entity reference, held in a mutable property of a parent entity, as a JSON
 * resource that can be read, replaced or cleared. Reads come from FilteredGetter. Writes go
 * through doSet, which resolves a submitted entity with find from FindComponent before assigning
 * it to the parent's property. Delete and replace both require update access on the parent for
 * this property.
 */
package jetbrains.gap.resource.components.impl.link

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

@Produces("application/json")
abstract class ChildLink<ParentType : Entity, Type : Entity>(override val parent: ParentType, override val property: KMutableProperty1<ParentType, Type>, override val meta: MetaData<ParentType, Type>) : FilteredGetter<ParentType, Type>, EntityUpdater<Type>, EntityRemover<Type>, EntityReplacer<Type>, FindComponent<Type> {
    /**
     * FilteredGetter and FindComponent both declare baseType, so Kotlin needs an explicit override
     * here. It picks FilteredGetter's value, which find then uses for adapt.
     */
    override val baseType: KClass<out Type> get() = super<FilteredGetter>.baseType

    override fun assertDeleteAccess() {
        parent.assertUpdateAccess(property)
    }

    override fun assertReplaceAccess() {
        parent.assertUpdateAccess(property)
    }

    override fun doSet(value: Type?): Type? {
        // A null value clears the link without any lookup. The property is cast to a nullable type
        // so that set accepts null.
        if (value == null) {
            try {
                try {
                    (property as KMutableProperty1<ParentType, Type?>).set(parent, null)
                    return null
                } catch(e: InvocationTargetException) {
                    // rethrow what the property accessor itself threw
                    throw e.targetException
                }
            } catch(e: ClassCastException) {
                // A ClassCastException from the assignment reaches the client as a 400 that names
                // the property and its declared type.
                throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. "
                        + "This property only accepts ${property.returnType}-type value.", e)
            }
        } else {
            // The value is only a reference: find resolves it to the stored entity and checks
            // access. An unknown reference gives a bare 400 before the parent is modified.
            val newValue = find(value) ?: throw BadRequestException()
            try {
                try {
                    property.set(parent, newValue)
                    return newValue
                } catch(e: InvocationTargetException) {
                    // rethrow what the property accessor itself threw
                    throw e.targetException
                }
            } catch(e: ClassCastException) {
                throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. "
                        + "This property only accepts ${property.returnType}-type value.", e)
            }
        }
    }
}
