/*
 * Deletion contract whose default access check skips null entities.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity

interface DeleteComponent<Type : Entity> {
  fun doDelete(entity: Type)

  fun assertDeleteAccess(entity: Type?) {
    entity?.assertDeleteAccess()
  }

}
