/*
 * Delegate for a link property whose value is a collection of target entities; the supplied
 * factory builds the collection on first access, and that collection is kept for later reads and
 * writes.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class DelegateImpl<Self : Entity, Target : Entity> (
  val factory: (Self, String, String, Class<out Target>) -> MutableCollection<Target>,
  val targetType: Class<out Target>,
  val oppositeName: String,
  meta: LinkMetaData<Self, MutableCollection<Target>>
) : LinkDelegate<Self, MutableCollection<Target>>(meta) {
  private var instance: MutableCollection<Target>? = null

  private fun instance(thisRef: Self, desc: KProperty<*>): MutableCollection<Target> = instance ?: {
    // The factory gets the owner, the property name, the opposite link name and takeIfSecondary's
    // type, or targetType when that is null; the result is cached per delegate, not per owner.
    instance = factory(thisRef, name(desc), oppositeName, targetType.takeIfSecondary() ?: targetType)
    instance!!
  }()

  override fun getValue(thisRef: Self, property: KProperty<*>): MutableCollection<Target> = instance(thisRef, property)

  override fun setValue(thisRef: Self, property: KProperty<*>, value: MutableCollection<Target>) {
    // A POJO swaps in the given collection; any other owner keeps the factory-built collection and
    // has its contents replaced in place.
    if (thisRef is POJO) {
      instance = value
    } else {
      with(instance(thisRef, property)) {
        clear()
        addAll(value)
      }
    }
  }

  /**
   * The clone starts with no cached collection.
   */
  override fun cloneWith(meta: LinkMetaData<Self, MutableCollection<Target>>): LinkDelegate<Self, MutableCollection<Target>> =
    DelegateImpl(factory, targetType, oppositeName, meta)
}
