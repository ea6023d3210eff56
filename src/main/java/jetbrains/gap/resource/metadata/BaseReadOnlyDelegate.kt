/*
 * Base for read-only property delegates that hold an optional resource factory and a read filter;
 * changing either one builds a new delegate through createCopy and leaves this one unchanged.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

abstract class BaseReadOnlyDelegate<R : Entity, T>(
  override val resource: ReadOnlyResourceFactory<R, T>? = null,
  override val filter: ((R, Any?) -> Boolean)? = childSecurityFilter()
) : ReadOnlyDelegate<R, T> {
  override fun resource(resource: ReadOnlyResourceFactory<R, T>): ReadOnlyDelegate<R,T> = createCopy(resource, filter)
  /**
   * Here resource is the current property and filter is the argument; resource() above is the
   * reverse.
   */
  override fun filter(filter: (R, Any?) -> Boolean): ReadOnlyDelegate<R,T> = createCopy(resource, filter)

  /**
   * With no filter, every value is readable.
   */
  override fun readAccessible(entity: R, value: Any?): Boolean = filter?.invoke(entity, value) ?: true

  abstract fun createCopy(resource: ReadOnlyResourceFactory<R, T>?, filter: ((R, Any?) -> Boolean)?): ReadOnlyDelegate<R,T>
}
