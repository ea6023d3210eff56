/*
 * Wraps one top-level entity: setting deletes the current entity, then creates the new value, or
 * only deletes when the value is null. Replace therefore needs both delete and update access.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource

@Produces("application/json")
open class RootSequenceElementResource<Type : Entity>(entity: Type, val parent: RootEntitySequenceResource<Type>) :
    SingleEditableValueResource<Type>(entity) {

  override fun doSet(value: Type?): Type? {
    doGet()?.let { parent.doDelete(it) }
    return value?.let { parent.doApply(it) }
  }

  override fun assertDeleteAccess() {
    parent.assertDeleteAccess(doGet())
  }

  override fun assertReplaceAccess() {
    assertDeleteAccess()
    parent.assertUpdateAccess()
  }
}
