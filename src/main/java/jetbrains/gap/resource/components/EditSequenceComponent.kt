/*
 * Replaces a whole list of entities and returns the resulting sequence.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

interface EditSequenceComponent<Type : Entity> {
    fun doSet(newValue: List<Type>): Sequence<Type>
}
