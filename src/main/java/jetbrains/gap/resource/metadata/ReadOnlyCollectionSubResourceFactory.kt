/*
 * Resource factory that exposes a read-only collection property as a sequence of sub-resources,
 * filtered by the child security filter.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import kotlin.reflect.KMutableProperty1

class ReadOnlyCollectionSubResourceFactory<Self : Entity, Target : Entity> : ResourceFactory<Self, Collection<Target>> {
    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Collection<Target>>,  meta: MetaData<Self, Collection<Target>>): Any {
        // A new wrapper is built on every call, and meta is not used.
        return ReadOnlySequenceWithSubResources(parent, property, childSecurityFilter())
    }
}
