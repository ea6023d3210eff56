package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

import kotlin.reflect.KProperty1

/**
 * Provides nested resource for an entity property value.
 */
interface ReadOnlyResourceFactory<Source : Entity, Target> {

    /**
     * Returns JAX-RS resource for property [property] of [parent] entity.
     * [filter] is an optional function to filter specific entities which may be retrieved via this resource
     */
    fun getSubResourceForEntity(parent: Source, property: KProperty1<Source, Target>, filter: ((Source, Any?) -> Boolean)?): Any?
}
