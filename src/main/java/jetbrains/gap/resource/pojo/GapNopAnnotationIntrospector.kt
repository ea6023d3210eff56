/*
 * Fallback introspector that gives Jackson filter ids, so property filters get consulted. A getter
 * gets its property name as computed by ReflectionHelper, unless it carries @JsonAnyGetter. A
 * field or class gets its own name, and anything else gets no id.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedClass
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector
import org.glassfish.jersey.internal.util.ReflectionHelper

object GapNopAnnotationIntrospector : NopAnnotationIntrospector() {
    override fun findFilterId(a: Annotated): Any? {
        if (a is AnnotatedMethod) {
            val method = a.annotated
            if (ReflectionHelper.isGetter(method) && !isAnyGetter(a)) {
                return ReflectionHelper.getPropertyName(method)
            }
        }
        if (a is AnnotatedField || a is AnnotatedClass) {
            return a.name
        }
        return null
    }

    private fun isAnyGetter(annotatedMethod: AnnotatedMethod): Boolean {
        return annotatedMethod.annotations().any { it.annotationClass == JsonAnyGetter::class }
    }
}
