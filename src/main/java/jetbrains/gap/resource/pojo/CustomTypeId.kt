/*
 * Runtime-visible annotation that carries a string id for a type.
 */
package jetbrains.gap.resource.pojo

@Retention(AnnotationRetention.RUNTIME)
annotation class CustomTypeId(val id: String)
