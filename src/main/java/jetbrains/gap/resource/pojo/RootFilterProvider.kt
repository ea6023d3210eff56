/*
 * Jackson filter provider that passes lookups to a root provider built by a Jersey ObjectProvider.
 * A dotted string id rebuilds that root for the value's runtime class, using the stored
 * annotations. Until a root exists, lookups use the do-nothing provider.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter

import org.glassfish.jersey.message.filtering.spi.ObjectProvider

class RootFilterProvider(private val annotations: Array<out Annotation>, private val objectProvider: ObjectProvider<FilterProvider>) : FilterProvider() {
    var root: FilterProvider? = null
    /**
     * Only property-filter lookups are supported.
     */
    override fun findFilter(filterId: Any): BeanPropertyFilter = throw UnsupportedOperationException()

    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
        if (filterId is String && filterId.contains(".")) { // a dotted filter id rebuilds the root provider for the value's class
            // The `!!` throws if a dotted id arrives with a null value.
            val type = valueToFilter!!.javaClass
            root = objectProvider.getFilteringObject(type, true, *annotations)
        }
        val currentRoot = root ?: return GapFilteringJsonProvider.doNothingFilterProvider.findPropertyFilter(filterId, valueToFilter)
        return currentRoot.findPropertyFilter(filterId, valueToFilter)
    }
}
