/*
 * Turns a client-supplied entity into a stored one via doFind after adapting it to baseType, then
 * checks access. A null result passes the check and is returned.
 */
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

interface FindComponent<Type : Entity> {
    val baseType: KClass<out Type>

    fun find(value: Type): Type? {
        val result = doFind((value as POJO).adapt(baseType.java))
        assertCanAccess(result)
        return result
    }

    fun doFind(value: Type): Type?

    fun assertCanAccess(entity: Type?) {
        entity?.assertAccess()
    }
}
