/*
 * Delegate for a required property: a POJO keeps the value in its map, and any other entity keeps
 * it in the delegate's own field, where a write also calls provide on the entity. A missing value
 * falls back to the optional initializer, whose result is written back; if there is still no
 * value, get fails.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class NotNull<Self : Entity, Target>(meta: PropertyMetaData<Self, Target> = simple(), private val initializer: (() -> Target)? = null, private var value : Target? = null) : PropertyDelegate<Self, Target>(meta) {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        // For example, with no stored value and an initializer returning 5, get returns 5, and a
        // later get reads the stored 5 without calling the initializer again.
        val result = if (thisRef is POJO) {
            getPojo(thisRef, property) as Target
        } else {
            this.value
        } ?: initializer?.invoke()?.also {
            if (it != null) setValue(thisRef, property, it)
        }
        return result ?: throw IllegalStateException("Property ${name(property)} should be initialized before get")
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

    override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = NotNull(meta, initializer, this.value)

    // Checks a fixed key, not the property name
    fun valueSet(thisRef: Any): Boolean {
        return if (thisRef is POJO) {
            thisRef.map.containsKey("TODO")
        } else {
            false
        }
    }

    fun init(value : Target) : NotNull<Self, Target> {
        this.value = value
        return this
    }
}
