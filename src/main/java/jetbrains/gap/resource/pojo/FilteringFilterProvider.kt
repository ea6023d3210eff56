/*
 * Resolves Jackson property filters by id so that nested Entity graphs each get their own filter.
 * A root id resets the stack and returns the root filter. A Map value gets a filter that admits
 * exactly its keys. Any other id is looked up as a sub-filter of the filter on top of the stack. A
 * missing sub-filter either throws or falls back to a filter that excludes every property,
 * depending on a system property.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import jetbrains.gap.resource.Entity
import java.util.Stack

/**
 * Internal filter provider, which is used instead of `SimpleFilterProvider` and `SimpleBeanPropertyFilter`
 * to support `provides` in `Entity`s subgraphs.
 */
internal class FilteringFilterProvider(val root: FilteringPropertyFilter) : FilterProvider() {

    val stack = Stack<FilteringPropertyFilter>()

    /**
     * Only the PropertyFilter lookup below is supported.
     */
    override fun findFilter(filterId: Any): BeanPropertyFilter = throw UnsupportedOperationException("Access to deprecated filters not supported")

    /**
     * Ids that are not Strings get the exclude-everything filter.
     */
    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter =
        if (filterId !is String) nothing
        else if (filterId.isRootFilterId()) {
            stack.clear()
            root
        } else when {
            valueToFilter is Map<*, *> -> FilteringPropertyFilter(Map::class.java, valueToFilter.keys as Set<String>)
            else -> {
                // A non-root, non-map lookup with an empty stack throws IllegalStateException.
                if (stack.isEmpty()) throw IllegalStateException()

                stack.peek().findSubFilter(filterId) ?: if (failFast) {
                    throw FilterNotFoundException("filter with id $filterId for value $valueToFilter was not found")
                } else {
                    nothing
                }
            }
        }

    /**
     * Matches when the id is the root class name, the Entity base class name with an Entity root,
     * or a loadable dotted class name the root is assignable to; unknown classes give false.
     */
    private fun String.isRootFilterId(): Boolean {
        val rootClass = root.entityClass ?: throw IllegalStateException("Sub-graph not expected as root filter")
        return when {
            this == rootClass.name -> true
            this == Entity.clazz.name -> Entity.clazz.isAssignableFrom(rootClass)
            this.contains(".") -> try {
                Class.forName(this).isAssignableFrom(rootClass)
            } catch (cnfe: ClassNotFoundException) {
                false
            }
            else -> false
        }
    }

    companion object {
        /**
         * Fail-fast is on unless the property is exactly "false".
         */
        private val failFast = System.getProperty("jetbrains.gap.resource.filterProvider.failFast") != "false"
        /**
         * filterOutAllExcept with no names excludes every property, so the object serializes with
         * no fields.
         */
        val nothing: SimpleBeanPropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept()
    }
}
