/*
 * Contract for read-write entity property delegates that also decide read access; its builder
 * methods each return a Delegate to use in place of the receiver.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface Delegate<R : Entity, T> : ReadWriteProperty<R, T>, ValueFilter<R> {
  fun name(desc: KProperty<*>): String
  fun by(name: String): Delegate<R,T>

  fun resource(factory: ResourceFactory<R, T>): Delegate<R, T>
  // decides per entity and value whether the property may be read
  fun filter(filter: (R, Any?) -> Boolean) : Delegate<R,T>

  /**
   * Passes the check on to ValueFilter's default readAccessible.
   */
  override fun readAccessible(entity: R, value: Any?): Boolean = super.readAccessible(entity, value)
}
