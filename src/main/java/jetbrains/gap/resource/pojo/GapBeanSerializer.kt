/*
 * Serializes beans with type information, wrapping each call in optional security-context setup
 * and duplicate-object monitoring hooks. serializeWithType does the wrapping and delegates to
 * doSerializeWithType. When the system property enables caching and the active property filter is
 * a FilteringPropertyFilter, that method caches each Entity's rendered JSON in a
 * GapRequestJsonCache. The cache is stored as an attribute on the SerializerProvider, and later
 * occurrences are written as raw JSON.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase

import jetbrains.gap.resource.DummySecurityContext
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecurityContext
import jetbrains.gap.resource.SecurityContextProviderEntity
import jetbrains.gap.resource.monitoring.GAPBigDuplicatedObjectsFilterFeature

class GapBeanSerializer : BeanSerializer {
    constructor(
            type: JavaType,
            builder: BeanSerializerBuilder,
            properties: Array<out BeanPropertyWriter>?,
            filteredProperties: Array<out BeanPropertyWriter>?
    ) : super(type, builder, properties, filteredProperties)

    /**
     * Copy constructor used by withFilterId to carry the object id writer and a new filter id
     * over.
     */
    constructor(src: GapBeanSerializer, objectIdWriter: ObjectIdWriter?, filterId: Any?) : super(src, objectIdWriter, filterId)

    /**
     * Returns this subclass so that filtered copies still reach the caching path below.
     */
    override fun withFilterId(filterId: Any?): BeanSerializerBase =
            GapBeanSerializer(this, _objectIdWriter, filterId)

    private fun doSerializeWithType(bean: Any?, jgen: JsonGenerator, provider: SerializerProvider, typeSer: TypeSerializer?) {
        // Caching needs both the global switch and a filter id, because the resolved filter is
        // part of the cache key.
        if (SERIALIZER_CACHE_ENABLED && bean != null && _propertyFilterId != null) {
            val filter = findPropertyFilter(provider, _propertyFilterId, bean)
            if (filter is FilteringPropertyFilter && bean is Entity) {
                // Serialized JSON is cached per request, keyed by entity id, its class and the active filter
                val key = bean.id to (bean.javaClass to filter)
                val cache = provider.getOrCreateJsonCache()
                // On a hit, the stored JSON is emitted as is and no bean properties are serialized
                // again.
                cache.get(key)?.let {
                    jgen.writeRawValue(it)
                    return
                }
                // Renders into a separate buffer through a new generator so the exact output can
                // be captured as a string.
                val out = GapLightByteArrayOutputStream()
                val dataGenerator = GapJsonFactory(jgen.codec).createGenerator(out, JsonEncoding.UTF8)
                super.serializeWithType(bean, dataGenerator, provider, typeSer)
                // Buffered generator output must be flushed before the bytes are read, or the
                // captured JSON would be truncated.
                dataGenerator.flush()
                // Decodes only the first size() bytes of the buffer.
                val written = String(out.toByteArray(), 0, out.size())
                cache.put(key, written)
                jgen.writeRawValue(written)
                return
            }
        }
        // Uncached path: no filter, filter of another type, non-Entity bean, or caching disabled.
        super.serializeWithType(bean, jgen, provider, typeSer)
    }

    override fun serializeWithType(
            bean: Any?,
            jgen: JsonGenerator,
            provider: SerializerProvider,
            typeSer: TypeSerializer?
    ) {
        // A context is installed only when none is active and the bean can supply one; the flag
        // records that it must be reset afterwards.
        val clearSecurityContext = if (SecurityContext.get() == DummySecurityContext && bean is SecurityContextProviderEntity && bean !is POJO) {
            SecurityContext.set(bean.provideContext())
            true
        } else false
        // The finally block pairs serializationFinished with serializationStarted and restores
        // DummySecurityContext even when serialization throws.
        try {
            if (GAPBigDuplicatedObjectsFilterFeature.ENABLED) {
                if (bean != null) {
                    GAPBigDuplicatedObjectsFilterFeature.serializationStarted(bean)
                }
            }
            doSerializeWithType(bean, jgen, provider, typeSer)
        } finally {
            if (GAPBigDuplicatedObjectsFilterFeature.ENABLED) {
                if (bean != null) {
                    GAPBigDuplicatedObjectsFilterFeature.serializationFinished(bean)
                }
            }
            if (clearSecurityContext) {
                SecurityContext.set(DummySecurityContext)
            }
        }
    }

    /**
     * Creates the cache lazily on first use and keeps it on the provider, so it lives only as long
     * as that provider's attributes.
     */
    private fun SerializerProvider.getOrCreateJsonCache(): GapRequestJsonCache {
        val current = this.getAttribute(SERIALIZER_CACHE_KEY) as GapRequestJsonCache?
        if (current != null) return current
        val newCache = GapRequestJsonCache()
        this.setAttribute(SERIALIZER_CACHE_KEY, newCache)
        return newCache
    }

    companion object {
        val SERIALIZER_CACHE = "jetbrains.gap.serialization.serializerCache"
        /**
         * Read once at class load; true only when the system property is set to "true", ignoring
         * case.
         */
        val SERIALIZER_CACHE_ENABLED = java.lang.Boolean.getBoolean(SERIALIZER_CACHE)

        /**
         * A private identity object as attribute key, so it cannot clash with any string key.
         */
        val SERIALIZER_CACHE_KEY = Any()
    }
}
