/*
 * A single shared PropertyMetaData instance built with both arguments null.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

internal object EmptyPropertyMeta : PropertyMetaData<Entity, Any>(null, null)
