package jetbrains.gap.resource.pojo

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class CustomTypeId(val id: String)
