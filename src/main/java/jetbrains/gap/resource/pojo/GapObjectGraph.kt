/*
 * Stores one node of a field-selection tree for Jersey entity filtering: a set of field names plus
 * named child graphs, each child carrying optional paging. Only the root is built with a query and
 * entity class, so calling getEntityClass on a sub-graph throws.
 */
package jetbrains.gap.resource.pojo

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator
import jetbrains.exodus.util.StringHashMap
import org.glassfish.jersey.message.filtering.spi.ObjectGraph

class GapObjectGraph(val query: String? = null, private val entityClass: Class<*>? = null, val page: Page? = null) : ObjectGraph {
    private val fields = HashSetDecorator<String>()
    private val subgraphs = StringHashMap<GapObjectGraph>()

    override fun getEntityClass(): Class<*> {
        return entityClass ?: throw UnsupportedOperationException("Not expected for sub-graphs")
    }

    override fun getFields(): MutableSet<String> = fields
    /**
     * The parent argument is ignored, so each overload returns the same field set or sub-graph map
     * for any parent name.
     */
    override fun getFields(parent: String): MutableSet<String> = fields
    override fun getSubgraphs(): MutableMap<String, GapObjectGraph> = subgraphs
    override fun getSubgraphs(parent: String): MutableMap<String, GapObjectGraph> = subgraphs

    fun addSubgraph(name: String, subgraph: GapObjectGraph) {
        subgraphs.put(name, subgraph)
    }
}
