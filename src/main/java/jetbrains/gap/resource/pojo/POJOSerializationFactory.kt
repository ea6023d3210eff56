/*
 * Customizes Jackson bean serialization for classes assignable to Entity.clazz. While a serializer
 * is built, processViews wraps each property writer of such a class in FilterByProvidesWriter. The
 * builder from constructBeanSerializerBuilder then makes a GapBeanSerializer for those classes and
 * a plain BeanSerializer for any other class.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.SerializationConfig
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter
import com.fasterxml.jackson.databind.ser.BeanSerializer
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory
import com.fasterxml.jackson.databind.ser.SerializerFactory
import jetbrains.gap.resource.Entity

class POJOSerializationFactory(config: SerializerFactoryConfig?) : BeanSerializerFactory(config) {

    @JvmField
    val NO_PROPERTIES = arrayOf<BeanPropertyWriter>()

    /**
     * Returning this subclass rather than the base factory keeps the entity handling after Jackson
     * applies a new config.
     */
    override fun withConfig(config: SerializerFactoryConfig?): SerializerFactory {
        return POJOSerializationFactory(config)
    }

    override fun processViews(config: SerializationConfig, builder: BeanSerializerBuilder) {
        super.processViews(config, builder)
        // This runs after the default view processing, so only writers that survived it get
        // wrapped.
        if (Entity.clazz.isAssignableFrom(builder.beanDescription.beanClass)) {
            val originalWriters = builder.properties
            val writers = arrayListOf<BeanPropertyWriter>()
            for (writer in originalWriters) {
                writers.add(FilterByProvidesWriter(writer))
            }
            builder.properties = writers
        }
    }

    override fun constructBeanSerializerBuilder(beanDesc: BeanDescription?): BeanSerializerBuilder {
        return object : BeanSerializerBuilder(beanDesc) {
            override fun build(): JsonSerializer<*>? {
                val properties: Array<BeanPropertyWriter>
                // A null or empty property list yields no serializer, unless an any-getter or
                // object id writer exists; then the shared empty array is used.
                if (_properties != null && _properties.isNotEmpty()) {
                    properties = _properties.toTypedArray()
                } else if (_anyGetter == null && _objectIdWriter == null) {
                    return null
                } else {
                    properties = NO_PROPERTIES
                }
                return if (Entity.clazz.isAssignableFrom(_beanDesc.type.rawClass)) {
                    GapBeanSerializer(_beanDesc.type, this, properties, _filteredProperties);
                } else {
                    BeanSerializer(_beanDesc.type, this, properties, _filteredProperties);
                }
            }
        }
    }
}
