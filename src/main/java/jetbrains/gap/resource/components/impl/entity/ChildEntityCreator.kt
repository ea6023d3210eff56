/*
 * Entity creation for resources whose new entities must be attached to a parent.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityCreator

interface ChildEntityCreator<Type : Entity> : EntityCreator<Type> {
    fun setParent(entity: Type)

    /**
     * Builds the entity with the inherited EntityCreator logic, then passes it to setParent before
     * returning it, so each created entity is linked to its parent.
     */
    override fun create(clazz: Class<out Type>, vararg args: Any) = super.create(clazz, *args).also { setParent(it) }
}
