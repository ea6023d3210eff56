/*
 * Returns the class that declares a property's getter, or its backing field if it has no getter,
 * or null.
 */
package jetbrains.gap.resource.pojo

import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

fun <X> getContainer(p: KProperty<X>) : Class<*>? {
    val javaGetter = p.javaGetter
    return when (javaGetter) {
        null -> p.javaField?.declaringClass
        else -> javaGetter.declaringClass
    }
}
