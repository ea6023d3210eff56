/*
 * Adjusts how Jackson names and deserializes properties: setter-derived names map to Kotlin "is"
 * properties, and classes assignable to Entity.clazz get a GapUntypedEntityDeserializer. Anything
 * else falls back to the no-op base introspector.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedMember
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector

import jetbrains.gap.resource.Entity

open class GapAnnotationIntrospector : NopAnnotationIntrospector() {
    override fun findImplicitPropertyName(param: AnnotatedMember): String? {
        val name = param.name
        // A setter "setX" maps to the Kotlin property "isX" when the class declares such a method
        if (name.startsWith("set") && name.length >= 4) {
            // The length check guarantees name[3] exists; for example "setEnabled" becomes
            // "isEnabled" by upper-casing the fourth character and appending the rest.
            val kotlinName = "is" + name[3].uppercaseChar() + name.substring(4)
            if (param.declaringClass.declaredMethods.any { it.name == kotlinName }) {
                return kotlinName
            }
        }
        // Names passing isKotlinIsGetter are returned unchanged as their own property name.
        if (name.isKotlinIsGetter()) return name
        return super.findImplicitPropertyName(param)
    }

    override fun findDeserializer(a: Annotated): Any? {
        val annotated = a.annotated
        // Covers subtypes too, so every class assignable to Entity.clazz gets a deserializer bound
        // to its own class.
        if (annotated is Class<*> && Entity.clazz.isAssignableFrom(annotated)) {
            return GapUntypedEntityDeserializer(annotated)
        }
        return super.findDeserializer(a)
    }

    companion object {
        /**
         * The standard Jackson introspector is the primary, so its annotation results win and this
         * class only answers what it leaves unresolved.
         */
        fun create(): AnnotationIntrospector = AnnotationIntrospector.pair(JacksonAnnotationIntrospector(), GapAnnotationIntrospector())
    }
}
