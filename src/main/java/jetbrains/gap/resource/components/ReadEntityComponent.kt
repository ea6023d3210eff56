/*
 * Supplies the current entity, or null when there is none.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

interface ReadEntityComponent<Type : Entity> {
    fun doGet(): Type?
}
