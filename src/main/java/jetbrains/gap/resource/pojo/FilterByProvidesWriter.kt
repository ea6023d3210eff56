/*
 * Jackson property writer that emits a property only when the Entity reports that it provides it,
 * then gates the value through the ValueFilter found on the property's sub-resource delegate. A
 * call reads the raw value from the field or getter, handles null on its own, resolves the
 * serializer, applies Jackson's suppression and self-reference rules, and then picks a write path.
 * Iterable values are filtered element by element and may be paged, while POJO entities are
 * written without filtering. Every write goes through doWrite, which can log oversized
 * sub-collections when monitoring is enabled.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.ContainerSerializer
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecurityContext
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.metadata.ValueFilter
import jetbrains.gap.resource.monitoring.GAPMonitorLongSubCollectionsFeature

/**
 * This bean property writer writes the property only if the entity provides it and filters the value with its value filter.
 * If accessor method returns collection - new collection returned from this writer with filtered values.
 */
internal class FilterByProvidesWriter(w: BeanPropertyWriter) : BeanPropertyWriter(w) {
    /**
     * Override of BeanPropertyWriter method for serialization bean property according to 'provides' fields
     */
    override fun serializeAsField(bean: Any, gen: JsonGenerator, prov: SerializerProvider) = serializeAsField(bean, null, gen, prov)

    /**
     * Page-aware variant; the Jackson override passes a null page. The bean must be an Entity, or
     * the cast throws ClassCastException.
     */
    fun serializeAsField(bean: Any, page: Page?, gen: JsonGenerator, prov: SerializerProvider) {
        val entity = bean as Entity
        // Returning here writes neither the field name nor the value, so the property is absent
        // from the JSON.
        if (!entity.provides(name)) {
            return
        }

        val delegate = DelegateBasedSubResourceGetter.getDelegate(entity, name)
        // The filter is null when the delegate is absent or is not a ValueFilter; in that case
        // every branch below writes without access checks.
        val filter = delegate as? ValueFilter<Entity>

        val value: Any?
        if (_accessorMethod == null) {
            value = _field!!.get(bean)
        } else {
            value = _accessorMethod.invoke(bean)
        }

        if (value == null) {
            // nulls need specific treatment
            if (_nullSerializer != null && ((filter == null || entity is POJO || filter.readAccessible(entity, value)))) {
                gen.writeFieldName(_name)
                _nullSerializer!!.serialize(null, gen, prov)
            }
            return
        }

        var ser: JsonSerializer<Any>? = _serializer
        if (ser == null) {
            var cls: Class<*> = value.javaClass
            // Custom Iterables that are not Collections are looked up under Iterable itself, while
            // Collections keep their concrete class.
            if (Iterable::class.java.isAssignableFrom(cls) && !Collection::class.java.isAssignableFrom(cls))
                cls = Iterable::class.java
            val m = _dynamicSerializers
            ser = m.serializerFor(cls)
            if (ser == null) {
                // On a cache miss Jackson resolves the serializer and stores it in the dynamic
                // serializer map for later values.
                ser = _findAndAddDynamic(m, cls, prov)
            }
        }
        if (_suppressableValue != null) {
            // With the "empty" marker, values the serializer reports as empty are skipped; any
            // other suppressable value is compared by equality.
            if (MARKER_FOR_EMPTY == _suppressableValue) {
                if (ser!!.isEmpty(prov, value))
                    return
            } else if (_suppressableValue == value) {
                return
            }
        }

        // A value that is the bean itself goes to Jackson's self-reference handling, which may
        // stop the write here.
        if ((value === bean) && _handleSelfReference(bean, gen, prov, ser)) {
            return
        }

        when {
            entity is POJO -> doWrite(gen, prov, ser, value)
            // Iterables are rebuilt even when no filter exists, because paging still applies; for
            // example, skip 2 and top 3 over ten accepted elements writes elements 3 to 5.
            value is Iterable<*> -> doWrite(gen, prov, ser, filterAndPage(value, entity, filter, page))
            filter != null -> {
                // A single value passes if the filter allows it or the security context grants
                // access to it.
                if (filter.readAccessible(entity, value) || SecurityContext.get().canAccess(value)) {
                    doWrite(gen, prov, ser, value)
                }
            }
            else -> doWrite(gen, prov, ser, value)
        }
    }

    /**
     * With neither a filter nor a page, the original iterable is returned unchanged. The filtered
     * and paged case uses a lazy sequence, so access checks stop once top matches have been
     * collected.
     */
    private fun filterAndPage(iterable: Iterable<*>, bean: Entity, filter: ValueFilter<Entity>?, page: Page?): Iterable<*> {
        val securityContext = SecurityContext.get()
        return if (filter == null) {
            if (page == null) {
                iterable
            } else {
                // A null skip counts as zero.
                iterable.drop(page.skip ?: 0).take(page.top)
            }
        } else {
            when (page) {
                null -> iterable.filter { (filter.readAccessible(bean, it) || securityContext.canAccess(it)) }
                else -> iterable.asSequence().filter { (filter.readAccessible(bean, it) || securityContext.canAccess(it)) }.drop(page.skip ?: 0).take(page.top).toList()
            }
        }
    }

    private fun checkSubCollectionLength(value: Any?) {
        // Arrays and Iterables are counted, and an Iterable is counted by walking it; any other
        // type counts as zero.
        val size = when (value) {
            null -> 0
            is Array<*> -> value.size
            is Iterable<*> -> value.count()
            else -> 0
        }
        // The request URI comes from the feature's uriInfo, and a placeholder text is used when it
        // is unavailable.
        if (size > GAPMonitorLongSubCollectionsFeature.THRESHOLD) {
            val requestPath: String = GAPMonitorLongSubCollectionsFeature.uriInfo?.requestUri?.toString() ?: "Unknown request"
            GAPMonitorLongSubCollectionsFeature.subCollectionLogger.info { "Long subCollection [$size] detected for property $name ${member.declaringClass.name} request: $requestPath" }
        }
    }

    private fun doWrite(gen: JsonGenerator, prov: SerializerProvider, ser: JsonSerializer<Any>?, value: Any?) {
        // The field name is written before the value, so the check and serialization below always
        // follow a name.
        gen.writeFieldName(_name)
        if (GAPMonitorLongSubCollectionsFeature.ENABLED) {
            // The length check runs only when monitoring is enabled and the serializer is a
            // container serializer.
            if (ser is ContainerSerializer<*>) {
                checkSubCollectionLength(value)
            }
        }
        // When a type serializer is set, the value is written with Jackson's polymorphic type
        // information.
        if (_typeSerializer == null) {
            ser!!.serialize(value, gen, prov)
        } else {
            ser!!.serializeWithType(value, gen, prov, _typeSerializer)
        }
    }
}
