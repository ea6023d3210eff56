/*
 * Routes any single path segment below this resource to the object doGetSubResource returns for
 * it.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity

interface SubResourceGetter<Type : Entity> : ReadEntityComponent<Type> {
    fun doGetSubResource(path: String): Any

    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any =
            doGetSubResource(path)
}
