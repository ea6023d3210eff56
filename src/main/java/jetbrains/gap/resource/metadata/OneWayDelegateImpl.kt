/*
 * Delegate for a one-way link holding a collection of entities, which factory builds lazily from
 * the entity, the link name and the target type; the result is then cached.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class OneWayDelegateImpl<Self : Entity, Target : Entity>(val factory: (Self, String, Class<out Target>) -> MutableCollection<Target>, val targetType: Class<out Target>, meta: LinkMetaData<Self, MutableCollection<Target>>) : LinkDelegate<Self, MutableCollection<Target>>(meta) {
    private var instance: MutableCollection<Target>? = null
    private fun instance(thisRef: Self, desc: KProperty<*>): MutableCollection<Target> {
        // The type from takeIfSecondary wins when it is not null; otherwise targetType itself is
        // passed.
        return instance ?: factory(thisRef, name(desc), targetType.takeIfSecondary() ?: targetType).apply { instance = this }
    }

    override fun getValue(thisRef: Self, property: KProperty<*>): MutableCollection<Target> {
        return instance(thisRef, property)
    }

    override fun setValue(thisRef: Self, property: KProperty<*>, value: MutableCollection<Target>) {
        if (thisRef is POJO) {
            instance = value
        } else {
            // Non-POJO writes refill the existing collection rather than replacing it, so the
            // factory-made collection object stays in place.
            instance(thisRef, property).run {
                clear()
                addAll(value)
            }
        }
    }

    /**
     * The clone gets no cached collection and builds its own on first use.
     */
    override fun cloneWith(meta: LinkMetaData<Self, MutableCollection<Target>>): LinkDelegate<Self, MutableCollection<Target>> = OneWayDelegateImpl(factory, targetType, meta)
}
