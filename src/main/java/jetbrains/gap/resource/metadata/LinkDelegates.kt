package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.SecondarySerializer

inline fun <reified F : Any>  Class<F>.takeIfSecondary() =
        takeIf{isAnnotationPresent(SecondarySerializer::class.java)}
