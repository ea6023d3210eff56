/*
 * Builds a sub-resource for a single-valued property: it reads the value reflectively and checks
 * it against the optional filter. Entities and maps are wrapped in navigable resources, and
 * anything else gives null.
 */
package jetbrains.gap.resource.components.impl.delegate

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

class SingleValueResourceFactory<Type : Entity, Target : Any> : ReadOnlyResourceFactory<Type, Target> {
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Target>, filter: ((Type, Any?) -> Boolean)?): Any? {
        val value: Target
        try {
            try {
                value = property.get(parent)
            } catch (e: InvocationTargetException) {
                // Unwrapping first lets a ClassCastException from the getter itself become a 400
                // below.
                throw e.targetException
            }
        } catch (e: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. This property only accepts ${property.returnType}-type value.", e)
        }
        // With no filter the left side is null, and null != false holds, so the value passes; only
        // a filter returning false blocks it.
        if (filter?.invoke(parent, value) != false) {
            return when (value) {
                is Entity -> SingleValueWithSubResources(value)
                is Map<*, *> -> MapWithSubResources(value)
                else -> null
            }
        }
        return null
    }
}
