/*
 * Turns a Jersey entity-filtering object graph, which must be a GapObjectGraph, into a
 * FilterProvider tree. The root FilteringPropertyFilter covers the entity's class, fields and
 * page. Each subgraph adds a child filter keyed by field name, built recursively. Below the first
 * level, fields and subgraphs are looked up by dotted paths from the root.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import org.glassfish.jersey.message.filtering.spi.AbstractObjectProvider
import org.glassfish.jersey.message.filtering.spi.ObjectGraph

class GapFilteringObjectProvider : AbstractObjectProvider<FilterProvider>() {
    override fun transform(graph: ObjectGraph): FilterProvider {
        // Any other ObjectGraph implementation fails here with a ClassCastException.
        graph as GapObjectGraph
        val root = FilteringPropertyFilter(graph.entityClass, graph.fields, graph.page, createSubFilters(graph.subgraphs))
        return FilteringFilterProvider(root)
    }

    /**
     * First level: each subgraph is queried by its bare field name, such as "owner". Deeper levels
     * go through the path overload, such as "owner.team".
     */
    private fun createSubFilters(entitySubGraphs: Map<String, GapObjectGraph>): Map<String, FilteringPropertyFilter> {
        val subFilters = HashMap<String, FilteringPropertyFilter>()
        for ((fieldName, graph) in entitySubGraphs) {
            val subGraphs = graph.getSubgraphs(fieldName)
            val subSubFilters: Map<String, FilteringPropertyFilter>
            if (subGraphs.isNotEmpty()) {
                subSubFilters = createSubFilters(fieldName, subGraphs)
            } else {
                subSubFilters = emptyMap()
            }
            // Child filters get no entity class, only the fields, page and children for their
            // path.
            val filter = FilteringPropertyFilter(null, graph.getFields(fieldName), graph.page, subSubFilters)
            subFilters.put(fieldName, filter)
        }
        return subFilters
    }

    private fun createSubFilters(parent: String, entitySubgraphs: Map<String, GapObjectGraph>): Map<String, FilteringPropertyFilter> {
        val subFilters = HashMap<String, FilteringPropertyFilter>()
        for ((fieldName, graph) in entitySubgraphs) {
            // The path grows one segment per level, so "owner" with child "team" is queried as
            // "owner.team".
            val path = parent + "." + fieldName
            val subGraphs = graph.getSubgraphs(path)
            val subSubFilters: Map<String, FilteringPropertyFilter>
            if (subGraphs.isNotEmpty()) {
                subSubFilters = createSubFilters(path, subGraphs)
            } else {
                subSubFilters = emptyMap()
            }
            subFilters.put(fieldName, FilteringPropertyFilter(null, graph.getFields(path), graph.page, subSubFilters))
        }
        return subFilters
    }
}
