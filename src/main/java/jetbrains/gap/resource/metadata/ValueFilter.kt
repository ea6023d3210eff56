/*
 * By default, implementations let every value of an entity be read.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

interface ValueFilter<R : Entity> {
    fun readAccessible(entity: R, value: Any?) = true
}
