/*
 * Extension helpers for Jersey registration and Kotlin getter names.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.core.Configurable

import jetbrains.gap.resource.monitoring.GAPBigDuplicatedObjectsFilterFeature
import jetbrains.gap.resource.monitoring.GAPMonitorLongSubCollectionsFeature

import org.glassfish.jersey.message.filtering.EntityFilteringFeature

/**
 * Returns the configured object so calls can be chained.
 */
fun <Self: Configurable<Self>> Configurable<Self>.registerGap(): Self {
    return register(ObjectMapperResolver())
        .register(GapJacksonFeature::class.java)
        .register(EntityFilteringFeature::class.java)
        .register(GAPMonitorLongSubCollectionsFeature::class.java)
        .register(GAPBigDuplicatedObjectsFilterFeature::class.java)
}

/**
 * True for "isOpen". False for "is" (too short) and for "island" (third character is lowercase).
 */
fun String.isKotlinIsGetter() = this.startsWith("is") && this.length >= 3 && this[2].isUpperCase()
