package jetbrains.gap.resource.pojo

/**
 * Settings custom timeout for specific endpoint
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class GAPCustomSerializationTimeout(val timeout: Long)
