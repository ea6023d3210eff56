/*
 * Handles a JSON POST by rejecting a null body, checking update access, adapting the posted POJO
 * to baseType and passing it to doApply, whose result becomes the response.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt

import kotlin.reflect.KClass

interface EditComponent<Type : Entity> : Resource<Type> {
    val baseType: KClass<out Type>

    fun doApply(entity: Type): Type
    fun assertUpdateAccess()

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(entity: Entity?): Entity {
        // A null body fails before any access check runs.
        if (entity == null) {
            throw IllegalArgumentException("Empty request body is not allowed for POST requests")
        }
        assertUpdateAccess()
        return doApply((entity as POJO).adapt(baseType.java))
    }
}
