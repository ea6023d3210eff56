/*
 * Serves a collection: GET pages the filterAll result with skip and top, while the {id} path finds
 * one element in all and returns getElementResource for it.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter

interface SequenceGetter<Type : Entity> : Resource<Type> {
    val all: Sequence<Type>
    /**
     * The default ignores query and only applies the security filter.
     */
    fun filterAll(query: String? = null): Sequence<Type> = applySecurity(all)
    fun getElementResource(element: Type): Any
    fun applySecurity(values: Sequence<Type>) = values.filter(defaultSecurityFilter)
    fun assertAccess() { }
    val defaultTopValue: Int get() = DEFAULT_TOP

    /**
     * Example: skip=5 and no top give elements 6 to 47 when the default top is 42; a skip of 0 or
     * below drops nothing.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<Entity> =
        apply {
            assertAccess()
        }
            .filterAll(query)
            .drop(if (skip != null && skip > 0) skip else 0)
            // a negative top means no limit
            .let { val actualTop = top ?: defaultTopValue; if (actualTop < 0) it else it.take(actualTop) }
            .toList()

    /**
     * An element that exists but fails canAccess gets the same 404 as a missing id.
     */
    @Path("{id}")
    fun getElementById(@PathParam("id") id: String): Any =
        all.filter { it.id == id }.firstOrNull()?.let { element ->
            if (element.canAccess()) getElementResource(element) else throw elementNotFound(id)
        }
        ?: throw elementNotFound(id)

    fun elementNotFound(id: String): WebApplicationException = NotFoundException("Entity with id $id not found")

    companion object {
        // The system property overrides the default top; a missing or non-integer value falls back
        // to 42.
        private val DEFAULT_TOP = System.getProperty("jetbrains.gap.resource.defaultTop")?.toIntOrNull() ?: 42
    }
}
