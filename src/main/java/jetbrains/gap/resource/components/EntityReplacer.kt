/*
 * Handles PUT for one entity: a null body is rejected, replace access is checked, and the body is
 * adapted to baseType and stored through doSet.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt

import kotlin.reflect.KClass

interface EntityReplacer<Type : Entity> : EditEntityComponent<Type>, Resource<Type> {
    val baseType: KClass<out Type>
    fun assertReplaceAccess()

    /**
     * doSet must return non-null for a non-null value, or the !! throws.
     */
    fun doReplace(newEntity: Type): Type = doSet(newEntity)!!

    @PUT
    fun put(newEntity: Entity?): Entity {
        if (newEntity == null) {
            throw IllegalArgumentException("Empty request body is not allowed for PUT requests")
        }
        assertReplaceAccess()
        return doReplace((newEntity as POJO).adapt(baseType.java))
    }
}
