/*
 * Sets a single entity value; EntityRemover passes null to delete it.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

interface EditEntityComponent<Type : Entity> {
    fun doSet(value: Type?): Type?
}
