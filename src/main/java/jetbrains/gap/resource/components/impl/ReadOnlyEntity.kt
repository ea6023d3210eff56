/*
 * Serves an entity fixed at construction as a JSON GET resource; doGet returns that value, while
 * getEntity and assertCanAccess defer to EntityGetter's defaults.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.GET
import javax.ws.rs.Produces
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter

@Produces("application/json")
open class ReadOnlyEntity<Type : Entity>(val value: Type) : EntityGetter<Type> {
    @Produces("application/json")
    @GET
    override fun getEntity(): Entity = super.getEntity()
    override fun assertCanAccess() = super<EntityGetter>.assertCanAccess()

    override fun doGet(): Type? = value
}
