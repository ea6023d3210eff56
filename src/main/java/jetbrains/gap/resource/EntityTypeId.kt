/*
 * Resolves a class's short type id, the CustomTypeId id if the class is annotated, else its simple
 * name, and caches one result per class.
 */
@file:JvmName("EntityKt")

package jetbrains.gap.resource

import java.util.concurrent.ConcurrentHashMap
import jetbrains.gap.resource.pojo.CustomTypeId

private val cache = ConcurrentHashMap<Class<*>, String>()

fun getTypeId(javaClass: Class<*>) = cache.getOrPut(javaClass) {
    javaClass.getAnnotation(CustomTypeId::class.java)?.id ?: javaClass.simpleName
}
