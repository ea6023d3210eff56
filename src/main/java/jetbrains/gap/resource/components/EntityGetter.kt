/*
 * GET for one entity checks access on the doGet value, then returns it, or answers 404 when doGet
 * yields null.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

interface EntityGetter<Type : Entity> : ReadEntityComponent<Type>, Resource<Type> {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity {
        assertCanAccess()
        return doGet() ?: throw NotFoundException()
    }

    fun assertCanAccess() {
        // A null entity skips the check; getEntity then answers 404.
        doGet()?.assertAccess()
    }
}
