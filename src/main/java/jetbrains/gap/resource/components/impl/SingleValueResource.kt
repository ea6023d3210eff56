/*
 * Serves one entity fixed at construction as a JSON resource: reads return it as is, and its base
 * type is its runtime class.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

import kotlin.reflect.KClass

@Produces(MediaType.APPLICATION_JSON)
abstract class SingleValueResource<Type : Entity> constructor(val value: Type) : EntityGetter<Type>, EntityUpdater<Type> {
    /**
     * Taken from the instance, so a subclass object reports its own class.
     */
    override val baseType: KClass<out Type> get() = value.javaClass.kotlin
    override fun doGet(): Type? = value
}
