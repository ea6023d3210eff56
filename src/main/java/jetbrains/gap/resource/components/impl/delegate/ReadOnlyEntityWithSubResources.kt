/*
 * Read-only entity resource that also resolves sub-resources through
 * DelegateBasedSubResourceGetter, with no members of its own.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

open class ReadOnlyEntityWithSubResources<Type : Entity> constructor(value: Type) : ReadOnlyEntity<Type>(value), DelegateBasedSubResourceGetter<Type>
