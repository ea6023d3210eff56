package jetbrains.gap.resource

/**
 * Marks a class as serialized by a secondary serializer.
 */
@Target(AnnotationTarget.CLASS)
annotation class SecondarySerializer
