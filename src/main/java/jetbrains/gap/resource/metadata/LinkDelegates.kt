/*
 * Returns the receiver class if annotated with SecondarySerializer, otherwise null.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.SecondarySerializer

inline fun <F : Any>  Class<F>.takeIfSecondary() =
        takeIf{isAnnotationPresent(SecondarySerializer::class.java)}
