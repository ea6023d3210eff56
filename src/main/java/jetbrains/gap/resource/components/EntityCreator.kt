/*
 * Creates a new entity from a posted POJO: doCreate adapts it to baseType, checks that the adapted
 * source class is baseType or a subtype, builds that class through create, then copies the posted
 * values in with updateFrom.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz

import kotlin.reflect.KClass

interface EntityCreator<Type : Entity> {
    val baseType: KClass<out Type>

    fun doCreate(entity: Type): Type {
        val clazz = baseType.java
        val value = (entity as POJO).adapt(clazz)
        val actualClazz = value.sourceClazz
        // A type outside baseType is answered as 400 Bad Request.
        if (!clazz.isAssignableFrom(actualClazz)) {
            throw BadRequestException("Can't create entity of type $actualClazz: subtype of $clazz expected")
        }
        val result = create(actualClazz)
        result.updateFrom(value)
        return result
    }

    // Uses the first declared constructor whose parameter count matches the given arguments
    fun create(clazz: Class<out Type>, vararg args: Any): Type {
        // doCreate passes no arguments, so here the first declared no-argument constructor is the
        // one used.
        for (cons in clazz.declaredConstructors) {
            if (cons.parameterTypes.size == args.size) {
                @Suppress("UNCHECKED_CAST")
                return cons.newInstance(*args) as Type
            }
        }
        throw IllegalArgumentException("Class must have a constructor with ${args.size} parameters")
    }

}
