/*
 * Reads a single entity held in a mutable property of a parent entity and gates access with the
 * filter from the property's metadata. assertCanAccess calls doGet, then passes parent and value
 * to the filter and throws ForbiddenException when it returns false.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.javaType

interface FilteredGetter<ParentType : Entity, Type : Entity> : EntityGetter<Type> {
    val parent: ParentType
    val property: KMutableProperty1<ParentType, Type>
    val meta: MetaData<ParentType, Type>
    val baseType: KClass<out Type>
        get() = returnType(property.returnType.javaType)

    override fun doGet(): Type? {
        return try {
            try {
                property.get(parent);
            } catch (e : InvocationTargetException) {
                throw e.targetException
            }
        } catch (e : ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. This property only accepts ${property.returnType}-type value.", e)
        }
    }

    override fun assertCanAccess() {
        val entity = doGet()
        val filter = meta.filter
        // Without a filter, access is always allowed.
        if (filter != null) {
            val allowed = filter.invoke(parent, entity)
            if (!allowed) {
                throw ForbiddenException()
            }
        }
    }
}
