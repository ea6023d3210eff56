/*
 * Top-level entity collections where applying creates a new entity and each element is served by a
 * RootSequenceElementResource bound to this collection.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.SequenceGetter

interface RootEntitySequenceResource<Type : Entity> : SequenceGetter<Type>, EditComponent<Type>, EntityCreator<Type>, DeleteComponent<Type> {
  override fun doApply(entity: Type): Type = doCreate(entity)
  override fun getElementResource(element: Type): Any = RootSequenceElementResource(element, this)
}
