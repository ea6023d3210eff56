package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

/**
 * Provides nested resource for an entity property value.
 */
interface ResourceFactory<Source : Entity, Target> {

    /**
     * Returns JAX-RS resource for property [property] of [parent] entity.
     */
    fun getSubResourceForEntity(parent: Source, property: KMutableProperty1<Source, Target>, meta: MetaData<Source, Target>): Any
}
