/*
 * Exposes a map as a path-navigable resource: each path segment looks up a key, and entity or
 * nested map values become further resources.
 */
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity

open class MapWithSubResources constructor (val map: Map<*, *>) {
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any {
        // The raw segment string is the key, so only keys equal to that string match.
        val value = map[path]
        return when (value) {
            is Entity -> SingleValueWithSubResources(value)
            is Map<*, *> -> MapWithSubResources(value)
            // A missing key and a null value both give 404.
            null -> throw NotFoundException()
            else -> value
        }
    }
}
