/*
 * Combines the single-value resource for one entity with the sub-resource lookup defaults of
 * DelegateBasedSubResourceGetter, adding no members of its own.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingleValueResource

open class SingleValueWithSubResources<Type : Entity>(entity : Type)
    : SingleValueResource<Type>(entity), DelegateBasedSubResourceGetter<Type>
