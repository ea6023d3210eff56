/*
 * Handles DELETE by checking delete access, then clearing the value through doSet(null), and
 * answers 200 OK with no body whatever doDelete returns.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.DELETE
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

interface EntityRemover<Type : Entity> : EditEntityComponent<Type>, Resource<Type> {

    fun assertDeleteAccess()

    fun doDelete(): Type? = doSet(null)

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    fun delete(): Response {
        assertDeleteAccess()
        doDelete()
        return Response.ok().build()
    }
}
