/*
 * Reads JSON with Jackson's vanilla untyped deserializer and, on the typed path, wraps JSON
 * objects as entities. The generic entity class gets a MappedPojo over the map; any other class
 * gets an instance of its generated proxy class, built from the map. Non-object results pass
 * through unchanged.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer
import java.util.LinkedHashMap
import jetbrains.gap.resource.Entity

class GapUntypedEntityDeserializer(val clazz: Class<*>) : UntypedObjectDeserializer.Vanilla() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? {
        return super.deserialize(p, ctxt)
    }

    override fun deserializeWithType(jp: JsonParser?, ctxt: DeserializationContext?, typeDeserializer: TypeDeserializer?): Any? {
        // The type deserializer is not consulted, so type ids in the JSON are not used to pick the
        // class here.
        val result = super.deserialize(jp, ctxt)

        if (result is LinkedHashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            if (clazz == Entity.clazz) {
                return MappedPojo(result as LinkedHashMap<String, *>)
            } else {
                val proxyClazz = POJOFactory.proxyClass(clazz)
                // Uses the first declared constructor and passes the map as its only argument.
                val proxyConstructor = proxyClazz.declaredConstructors[0]
                return proxyConstructor.newInstance(result)
            }
        } else {
            return result
        }
    }
}
