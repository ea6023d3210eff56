/*
 * Wraps the current value of an entity's property in a read-only sub-resource. It reads the
 * property by reflection and turns a ClassCastException from that read into a 400
 * BadRequestException.
 */
package jetbrains.gap.resource.metadata

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources

import kotlin.reflect.KMutableProperty1

class ReadOnlyEntitySubResourceFactory<Self : Entity, Target : Entity> : ResourceFactory<Self, Target> {
    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Target>, meta: MetaData<Self, Target>): Any {
        val propertyValue = try {
            try {
                property.get(parent)
            } catch (e: InvocationTargetException) {
                // Unwrapping the reflective wrapper lets a ClassCastException thrown inside the
                // getter reach the outer catch below.
                throw e.targetException
            }
        } catch (ex: ClassCastException) {
            // The message uses the property's declared return type and the parent's id.
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. This property only accepts ${property.returnType}-type value.", ex)
        }
        return ReadOnlyEntityWithSubResources(propertyValue)
    }
}
