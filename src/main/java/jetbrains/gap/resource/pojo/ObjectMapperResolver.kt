/*
 * Builds one ObjectMapper when constructed and returns it for every type Jersey asks about. The
 * mapper ignores unknown properties, accepts a single value where an array is expected, and uses
 * the project's serializer factory, annotation introspector and module. It binds only through
 * public getters and setters, never through fields or creators.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.blackbird.BlackbirdModule
import javax.ws.rs.ext.ContextResolver

class ObjectMapperResolver: ContextResolver<ObjectMapper> {
    val mapper : ObjectMapper

    init {
        mapper = ObjectMapper()

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
        mapper.disable(SerializationFeature.FAIL_ON_SELF_REFERENCES)
        // When the generator is closed, any JSON arrays or objects still open are left unclosed
        // rather than being closed automatically.
        mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT)
        mapper.serializerFactory = POJOSerializationFactory(null)
        mapper.setAnnotationIntrospector(GapAnnotationIntrospector.create())
        mapper.visibilityChecker = mapper.serializationConfig.defaultVisibilityChecker
                .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                .withGetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withSetterVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)

        mapper.registerModule(GapModule())
        mapper.registerModule(BlackbirdModule())
    }

    override fun getContext(type: Class<*>?): ObjectMapper? {
        return mapper
    }
}
