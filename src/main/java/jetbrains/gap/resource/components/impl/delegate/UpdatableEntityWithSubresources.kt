/*
 * Factory function that wraps an entity in a SingleValueWithSubResources, inferring its type.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity

fun <Type : Entity> singleValueWithSubResources(entity: Type) = SingleValueWithSubResources(entity)
