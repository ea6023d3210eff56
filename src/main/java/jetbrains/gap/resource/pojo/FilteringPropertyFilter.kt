/*
 * Decides, during Jackson serialization and schema generation, which bean properties are written.
 * A property passes only if its name is among the allowed fields, has a nested subfilter, or is
 * "$type" while implicit type is disabled; other properties are skipped silently. While a passing
 * property is written, this filter sits pushed on the filter provider's stack and is popped after.
 * Map properties whose values use a bean serializer are rewired by reflection so the value
 * serializer carries the property name as its filter id. A counter shared by all instances
 * triggers a cancellation check every 256 included properties.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.PropertyWriter
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase
import com.fasterxml.jackson.databind.ser.std.MapProperty
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import jetbrains.gap.resource.monitoring.GAPBigDuplicatedObjectsFilterFeature

/**
 * The page is not used by this instance itself; a parent filter reads it from the subfilter keyed
 * by a property name and hands it to that property's writer.
 */
class FilteringPropertyFilter(
        val entityClass: Class<*>?,
        private val fields: Set<String> = emptySet(),
        private val page: Page? = null,
        internal val subfilters: Map<String, FilteringPropertyFilter> = emptyMap()
) : PropertyFilter {
    companion object {
        /**
         * These reflective handles are resolved once when the companion loads, so a missing member
         * fails there rather than mid-serialization.
         */
        val keySerializerField: Field = MapProperty::class.java.getDeclaredField("_keySerializer").apply {
            isAccessible = true
        }
        val valueSerializerField: Field = MapProperty::class.java.getDeclaredField("_valueSerializer").apply {
            isAccessible = true
        }
        val withFilterIdMethod: Method = BeanSerializer::class.java.getDeclaredMethod("withFilterId", Any::class.java).apply {
            isAccessible = true
        }

        /**
         * Counts included properties across every instance; if it overflows to negative, the low
         * eight bits still cycle, so the 256-step check keeps firing.
         */
        internal var serializationTimeoutCheckCounter: Int = 0

    }

    private inline fun include(prov: SerializerProvider, fieldName: String, block: () -> Unit) {
        if (fields.contains(fieldName) ||
                subfilters.containsKey(fieldName) ||
                (!GapFilteringJsonProvider.IMPLICIT_TYPE_ENABLED && fieldName == "\$type")) {
            val provider = prov.filterProvider
            serializationTimeoutCheckCounter++
            //check for cancellation every 256th field
            if (serializationTimeoutCheckCounter and 0b11111111 == 0) {
                // Cancellation happens only when a policy exists and reports it must cancel; a
                // null policy skips both calls.
                if (getCancellationPolicy()?.needToCancel() == true) {
                    getCancellationPolicy()?.cancel()
                }
            }

            when (provider) {
                is PublicMorozovProvider -> {
                    provider.push(this)
                    block()
                    provider.pop()
                }
                is FilteringFilterProvider -> {
                    provider.stack.push(this)
                    block()
                    provider.stack.pop()
                }
                else -> block()
            }
        }
    }

    override fun serializeAsField(pojo: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        val fieldName = writer.name
        include(prov, fieldName) {

            //map values serialized as beans get the property name as their filter id
            @Suppress("IfThenToElvis")
            if (writer is MapProperty) {
                val valueSerializer = try {
                    valueSerializerField.get(writer)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                // Only bean-serialized map values are rewired; scalar or other value serializers
                // keep their existing settings.
                if (valueSerializer is BeanSerializer) {
                    val keySerializer = try {
                        keySerializerField.get(writer)
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    } as JsonSerializer<Any>
                    val newSerializer = try {
                        // The copy returned here uses the map property's name as its filter id,
                        // and reset installs it with the unchanged key serializer on this writer.
                        withFilterIdMethod.invoke(valueSerializer, writer.name)
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    } as BeanSerializerBase
                    writer.reset(writer.name, keySerializer, newSerializer)
                }
            }

            //pass the page of the matching subfilter to the writer
            if (writer is FilterByProvidesWriter) {
                // The page comes from the subfilter with the same property name, or null when that
                // property has no subfilter.
                writer.serializeAsField(pojo, subfilters[writer.name]?.page, jgen, prov)
            } else {
                writer.serializeAsField(pojo, jgen, prov)
            }

            // Counted once per included property, after it is written, only when the feature is
            // on.
            if (GAPBigDuplicatedObjectsFilterFeature.ENABLED) {
                GAPBigDuplicatedObjectsFilterFeature.increment(pojo)
            }
        }
    }

    /**
     * Array-style elements follow the same name-based inclusion and counting as fields.
     */
    override fun serializeAsElement(elementValue: Any, jgen: JsonGenerator, prov: SerializerProvider, writer: PropertyWriter) {
        val fieldName = writer.name
        include(prov, fieldName) {
            writer.serializeAsElement(elementValue, jgen, prov)
            if (GAPBigDuplicatedObjectsFilterFeature.ENABLED) {
                GAPBigDuplicatedObjectsFilterFeature.increment(elementValue)
            }
        }
    }

    /**
     * Schema output applies the same inclusion, so an excluded property is absent from the schema
     * as well.
     */
    override fun depositSchemaProperty(writer: PropertyWriter, propertiesNode: ObjectNode, prov: SerializerProvider) {
        val fieldName = writer.name
        include(prov, fieldName) { writer.depositSchemaProperty(propertiesNode, prov) }
    }

    override fun depositSchemaProperty(writer: PropertyWriter, objectVisitor: JsonObjectFormatVisitor, prov: SerializerProvider) {
        val fieldName = writer.name
        include(prov, fieldName) { writer.depositSchemaProperty(objectVisitor, prov) }
    }

    /**
     * Returns null when no nested filter exists for the name.
     */
    fun findSubFilter(fieldName: String): FilteringPropertyFilter? = subfilters[fieldName]

}
