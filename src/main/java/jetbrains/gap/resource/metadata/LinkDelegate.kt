/*
 * Base for link delegates whose fluent methods each build a fresh LinkMetaData and pass it to
 * cloneWith, leaving this instance unchanged.
 */
package jetbrains.gap.resource.metadata

import kotlin.reflect.KProperty
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory

abstract class LinkDelegate<R : Entity, T> internal constructor(
        open val meta: LinkMetaData<R, T>) : Delegate<R, T> {
    /**
     * Subclasses must override this, since every fluent method depends on it.
     */
    open fun cloneWith(meta: LinkMetaData<R, T>): LinkDelegate<R, T> {
        throw UnsupportedOperationException()
    }

    override fun name(desc: KProperty<*>) = meta.name ?: desc.name

    /**
     * Only name and factory carry over; the filter reverts to the constructor default.
     */
    override fun by(name: String): Delegate<R, T> = cloneWith(LinkMetaData(name, meta.factory))

    override fun filter(filter: (entity: R, value: Any?) -> Boolean): Delegate<R, T> = cloneWith(LinkMetaData(meta.name, meta.factory, filter))

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> = cloneWith(LinkMetaData(meta.name, factory = factory))

    /**
     * No filter means readable; otherwise the filter's result decides.
     */
    override fun readAccessible(entity: R, value: Any?) = meta.filter?.invoke(entity, value) ?: true
}
