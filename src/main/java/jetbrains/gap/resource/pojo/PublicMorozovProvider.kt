/*
 * Wraps two Jackson filter providers. Property-filter lookups try the custom provider first and
 * fall back to the second only when the first returns null. push and pop change the filter stack
 * of the custom provider's root, but only when that root is a FilteringFilterProvider; otherwise
 * they do nothing.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter

class PublicMorozovProvider(val customFilterProvider: FilterProvider, val filterProvider: FilterProvider) : FilterProvider() {
    /**
     * Uses only the custom provider, with no fallback.
     */
    override fun findFilter(filterId: Any): BeanPropertyFilter = customFilterProvider.findFilter(filterId)

    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
        return customFilterProvider.findPropertyFilter(filterId, valueToFilter) ?: filterProvider.findPropertyFilter(filterId, valueToFilter)
    }

    fun push(filter: FilteringPropertyFilter) {
        if (customFilterProvider is RootFilterProvider) {
            val root = customFilterProvider.root
            if (root is FilteringFilterProvider) {
                root.stack.push(filter)
            }
        }
    }
    /**
     * Must match an earlier push, so that filters pushed for nested values come off in reverse
     * order.
     */
    fun pop() {
        if (customFilterProvider is RootFilterProvider) {
            val root = customFilterProvider.root
            if (root is FilteringFilterProvider) {
                root.stack.pop()
            }
        }
    }
}
