/*
 * Turns the request's "fields" query parameter into a Jackson FilterProvider for each response
 * type being written. getFilteringObject applies the type rules, createFilteringGraph parses the
 * query into a GapObjectGraph tree through addFields and addField, and the injected transformer
 * converts that tree into the filter. The graph built most recently is kept in a field and
 * returned again when the next request has the same query text and entity class.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Provider
import javax.ws.rs.core.UriInfo
import jetbrains.exodus.core.dataStructures.SoftConcurrentLongObjectCache
import jetbrains.gap.fields.query.FieldsQuery
import jetbrains.gap.fields.query.getSkip
import jetbrains.gap.fields.query.getTop
import jetbrains.gap.grammar.FieldsParser
import jetbrains.gap.parser.find
import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.get
import org.glassfish.jersey.message.filtering.spi.FilteringHelper
import org.glassfish.jersey.message.filtering.spi.ObjectGraph
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

class GapObjectProvider : ObjectProvider<FilterProvider> {
    companion object {
        /**
         * Soft cache sized 4096 that lets identical query strings share one instance.
         */
        private val interner = SoftConcurrentLongObjectCache<String>(4096)

        private fun String.intern(): String {
            // Packs the length into the upper 32 bits and the hash into the lower bits; colliding
            // keys are resolved by the equality check below.
            val key = hashCode().toLong() or (length.toLong() shl 32)
            val s = interner.tryKey(key)
            // On a miss, or when the key holds a different string, this string replaces the cached
            // entry and is returned itself.
            return if (s != null && s == this) s else this.also { interner.cacheObject(key, it) }
        }
    }

    @Inject
    private lateinit var transformer: ObjectGraphTransformer<FilterProvider>

    @Inject
    private lateinit var uriInfo: Provider<UriInfo>

    private var recentFilteringGraph: GapObjectGraph? = null

    override fun getFilteringObject(genericType: Type, forWriter: Boolean, vararg annotations: Annotation?): FilterProvider? {
        // Error bodies skip field selection and are always serialized in full.
        if (genericType is Class<*> && ApiError::class.java.isAssignableFrom(genericType)) {
            return GapFilteringJsonProvider.serializeAllFilterProvider
        }

        val entityClass = FilteringHelper.getEntityClass(genericType)
        // Any other type, or a missing fields parameter, yields null, meaning no filtering.
        if (FilteringHelper.filterableEntityClass(entityClass) || Map::class.java.isAssignableFrom(entityClass)) {
            createFilteringGraph(genericType, forWriter)?.let { return transformer.transform(it) }
        }

        return null
    }

    private fun createFilteringGraph(genericType: Type, forWriter: Boolean): ObjectGraph? {
        val query = uriInfo.get()["fields"] ?: return null
        val q = query.intern()
        val clazz = FilteringHelper.getEntityClass(genericType)
        val existingGraph = recentFilteringGraph
        // Reuse needs both the same query text and the same entity class; anything else builds a
        // fresh graph that replaces the cached one.
        if (existingGraph != null && existingGraph.query == q && existingGraph.getEntityClass() == clazz) {
            return existingGraph
        }
        val graph = GapObjectGraph(q, clazz)
        val tree = FieldsQuery.parse(q).tree
        addFields(graph, tree, tree.fields(), forWriter)
        recentFilteringGraph = graph
        return graph
    }

    private fun addFields(graph: GapObjectGraph, tree: FieldsParser.FieldsQueryContext, fieldsCtx: FieldsParser.FieldsContext, forWriter: Boolean, depth: Int = 0) {
        fieldsCtx.f.forEach { addField(graph, tree, it, forWriter, depth) }
    }

    /**
     * Each field gets a sub-graph, even a bare name with no nested selection, which ends up as an
     * empty sub-graph. A nested field list, a single nested field or a projection reference fills
     * that sub-graph by recursing one level deeper.
     */
    private fun addField(graph: GapObjectGraph, tree: FieldsParser.FieldsQueryContext, fieldCtx: FieldsParser.FieldContext, forWriter: Boolean, depth: Int = 0) {
        val fieldName = fieldCtx.name.text
        val skip = fieldCtx.getSkip()
        val top = fieldCtx.getTop()
        // Paging is attached only when a top value is present; a skip on its own creates no Page.
        val page = top?.let { Page(skip, it) }
        val sub = GapObjectGraph(page = page)

        // Fields deeper than level 10 are dropped entirely and are not even added as empty
        // sub-graphs.
        if (depth > 10) return

        when {
            fieldCtx.fields() != null -> {
                addFields(sub, tree, fieldCtx.fields(), forWriter, depth + 1)
                graph.addSubgraph(fieldName, sub)
            }
            fieldCtx.field() != null -> {
                addField(sub, tree, fieldCtx.field(), forWriter, depth + 1)
                graph.addSubgraph(fieldName, sub)
            }
            fieldCtx.projectionRef() != null -> {
                // The projection reference is looked up in the query's projections section, and
                // its field list is expanded inline into this sub-graph.
                tree.projections().find(fieldCtx).fields().f.forEach {
                    addField(sub, tree, it, forWriter, depth + 1)
                }
                graph.addSubgraph(fieldName, sub)
            }
            else -> graph.addSubgraph(fieldName, sub)
        }
    }
}
