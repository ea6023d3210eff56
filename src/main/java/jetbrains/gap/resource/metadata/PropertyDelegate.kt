/*
 * Base for property delegates: name, read filter and resource factory live in an immutable
 * PropertyMetaData, and each builder call returns a clone through cloneWith with one field
 * replaced.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.reflect.KProperty

abstract class PropertyDelegate<R : Entity, T>(open val meta: PropertyMetaData<R, T> = simple()) : Delegate<R, T> {
    override fun name(desc: KProperty<*>): String {
        return meta.name ?: desc.name
    }

    override fun by(name: String): Delegate<R, T> {
        return cloneWith(PropertyMetaData(name, meta.factory, meta.filter))
    }

    override fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T> {
        return cloneWith(PropertyMetaData(meta.name, meta.factory, filter))
    }

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> {
        return cloneWith(PropertyMetaData(meta.name, factory, meta.filter))
    }

    /**
     * A null filter means every value is readable.
     */
    override fun readAccessible(entity: R, value: Any?): Boolean = meta.filter?.let { it(entity, value) }
            ?: true

    /**
     * Subclasses that do not override this cannot use by, filter or resource, because the call
     * throws.
     */
    open fun cloneWith(meta: PropertyMetaData<R, T>): PropertyDelegate<R, T> {
        throw UnsupportedOperationException()
    }
}
