/*
 * Delegate for a property that may be null: a POJO reads and writes its map, and any other entity
 * uses the field and is told of each write through provide.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class Nullable<Self : Entity, Target>(meta: PropertyMetaData<Self, Target> = simple(), private var value : Target) : PropertyDelegate<Self, Target>(meta) {
    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        return if (thisRef is POJO) {
            getPojo(thisRef, property)
        } else {
            this.value
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Target>)[property.name] = value
        } else {
            this.value = value
            thisRef.provide(property)
        }
    }

    /**
     * The copy starts from this delegate's current field value, so a clone made after a write sees
     * that value.
     */
    override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = Nullable(meta, value)
}
