/*
 * Serializes JAX-RS response entities to JSON with Jackson and applies per-request property
 * filters that come from a Jersey entity-filtering object provider. On each write, writeTo gets a
 * FilterProvider for the entity type and annotations and puts a chain of ObjectWriterModifiers
 * into the thread-bound ObjectWriterInjector. It then hands off to the Jackson provider and
 * afterwards restores whatever modifier was there before. Writing configuration installs an
 * introspector pair whose fallback gives getters, fields and classes filter ids, which lets those
 * filters apply. When the object provider returns no filtering object, only the explicit id and
 * type properties are written.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair
import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.jaxrs.cfg.EndpointConfigBase
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterInjector
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterModifier
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider
import com.fasterxml.jackson.jaxrs.json.JsonEndpointConfig
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

@Singleton
class GapFilteringJsonProvider : JacksonJaxbJsonProvider() {
    /**
     * Resolved on every write through get(), so it must be injected before writeTo runs, or the !!
     * throws.
     */
    @Inject
    private var provider: Provider<ObjectProvider<FilterProvider>>? = null
    companion object {
        val IMPLICIT_TYPE_INFO = "jetbrains.gap.serialization.implicitTypeInfo"
        /**
         * Boolean.getBoolean reads the system property once, when the class initializes, and is
         * true only if its value is "true", ignoring case.
         */
        val IMPLICIT_TYPE_ENABLED: Boolean = java.lang.Boolean.getBoolean(IMPLICIT_TYPE_INFO)
        /**
         * With implicit type info enabled, "$type" is not whitelisted, so only "id" is kept.
         */
        private val EXPLICIT_PROPS: Array<String> = if (IMPLICIT_TYPE_ENABLED) arrayOf("id") else arrayOf("id", "\$type")
        /**
         * Fallback when no filtering object exists, for any filter id: an entity with id, name and
         * $type, with implicit type off, writes only id and $type.
         */
        var doNothingFilterProvider: FilterProvider = object : FilterProvider() {
            override fun findFilter(filterId: Any): BeanPropertyFilter {
                return SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
            }

            override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
                return SimpleBeanPropertyFilter.filterOutAllExcept(*EXPLICIT_PROPS)
            }
        }
        /**
         * Returns a filter that excludes no property, whatever the filter id.
         */
        var serializeAllFilterProvider: FilterProvider = object : FilterProvider() {
            override fun findFilter(filterId: Any): BeanPropertyFilter {
                return SimpleBeanPropertyFilter.serializeAllExcept()
            }

            override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
                return SimpleBeanPropertyFilter.serializeAllExcept()
            }
        }
    }

    /**
     * Reusing an existing Gap pair keeps repeated configuration from nesting pairs. Otherwise the
     * mapper's own introspector stays primary and GapNopAnnotationIntrospector only fills in
     * filter ids. setAnnotationIntrospector changes and returns the same mapper.
     */
    override fun _configForWriting(mapper: ObjectMapper, annotations: Array<out Annotation>, defaultView: Class<*>?): JsonEndpointConfig {
        val customIntrospector = mapper.serializationConfig.annotationIntrospector
        val pair: AnnotationIntrospector
        if (customIntrospector is GapAnnotationIntrospectorPair) {
            pair = customIntrospector
        } else {
            pair = GapAnnotationIntrospectorPair(customIntrospector, GapNopAnnotationIntrospector)
        }
        val filteringMapper = mapper.setAnnotationIntrospector(pair)
        return super._configForWriting(filteringMapper, annotations, defaultView) as JsonEndpointConfig
    }

    @Throws(IOException::class)
    override fun writeTo(value: Any, type: Class<*>, genericType: Type, annotations: Array<out Annotation>,
                         mediaType: MediaType, httpHeaders: MultivaluedMap<String, Any>,
                         entityStream: OutputStream) {
        val objectProvider = provider!!.get()
        // Installs the filtering modifiers and returns the modifier that was set before this call.
        val old = filterProvider(annotations, objectProvider, type)
        try {
            super.writeTo(value, type, genericType, annotations, mediaType, httpHeaders, entityStream)
        } finally {
            // Runs even when serialization throws, so this request's modifiers never leak into the
            // next write on the thread and the earlier one comes back.
            ObjectWriterInjector.getAndClear()
            if (old != null) {
                ObjectWriterInjector.set(old)
            }
        }
    }

    private fun filterProvider(annotations: Array<out Annotation>,
                               objectProvider: ObjectProvider<FilterProvider>, type: Type): ObjectWriterModifier? {
        // The existing modifier is taken and wrapped rather than discarded, so its changes still
        // apply underneath the filtering.
        val old = ObjectWriterInjector.getAndClear() // backup
        var overriden: ObjectWriterModifier? = old

        if (type is Class<*> && List::class.java.isAssignableFrom(type)) {
            // For a list root the chain becomes old, then mapping, then filtering, and the list's
            // RootFilterProvider is then merged with the entity filters.
            overriden = MappingObjectWriterModifier(old, annotations, objectProvider) // if the root object is a list, map it
            ObjectWriterInjector.set(overriden)
        }
        val result = objectProvider.getFilteringObject(type, true, *annotations)
        if (result != null) {
            ObjectWriterInjector.set(FilteringObjectWriterModifier(result, overriden))
        } else {
            // Installed even without a filtering object, so every filtered bean is cut down to the
            // explicit properties.
            ObjectWriterInjector.set(FilteringObjectWriterModifier(doNothingFilterProvider, overriden))
        }
        // Hands back the pre-call modifier for writeTo to restore.
        return old
    }

    private class MappingObjectWriterModifier(private val original: ObjectWriterModifier?,
                                              private val annotations: Array<out Annotation>,
                                              private val objectProvider: ObjectProvider<FilterProvider>) :
            ObjectWriterModifier() {
        @Throws(IOException::class)
        override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>,
                            valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {
            // Applies the wrapped modifier first, or uses the writer unchanged when there is none.
            val writer = original?.modify(endpoint, responseHeaders, valueToWrite, w, g) ?: w
            return writer.with(RootFilterProvider(annotations, objectProvider))
        }
    }

    private class FilteringObjectWriterModifier(private val filterProvider: FilterProvider, private val original: ObjectWriterModifier?) :
            ObjectWriterModifier() {
        @Throws(IOException::class)
        override fun modify(endpoint: EndpointConfigBase<*>, responseHeaders: MultivaluedMap<String, Any>,
                            valueToWrite: Any, w: ObjectWriter, g: JsonGenerator): ObjectWriter {
            val writer: ObjectWriter = original?.modify(endpoint, responseHeaders, valueToWrite, w, g) ?: w
            // A provider already on the writer, for example from the list mapping, is combined
            // with this one through PublicMorozovProvider instead of being overwritten.
            val customFilterProvider = writer.config.filterProvider
            if (customFilterProvider == null) {
                return writer.with(filterProvider)
            } else {
                return writer.with(PublicMorozovProvider(customFilterProvider, filterProvider))
            }
        }
    }

    /**
     * Marker subclass that lets _configForWriting recognize a pair it installed earlier.
     */
    private class GapAnnotationIntrospectorPair(a1: AnnotationIntrospector, a2: AnnotationIntrospector)
        : AnnotationIntrospectorPair(a1, a2)
}
