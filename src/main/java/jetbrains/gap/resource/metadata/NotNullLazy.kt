/*
 * Delegate that fills a property from getter on the first read when nothing is stored, then serves
 * the cached value; writes go to a POJO's map, or to the field plus provide on the entity.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

/**
 * There is no cloneWith override, so by, filter and resource throw UnsupportedOperationException.
 */
class NotNullLazy<Self : Entity, Target>(val getter: () -> Target) : PropertyDelegate<Self, Target>(simple()) {
    private var value: Target? = null
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        val result = if (thisRef is POJO) {
            getPojo(thisRef, property) as Target
        } else {
            this.value
        } ?: getter.invoke().also { this.value = it }

        return result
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
}
