/*
 * Value holder for a link's optional name, resource factory and read filter.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ResourceFactory

/**
 * An omitted filter is set to childSecurityFilter(), evaluated anew at each construction.
 */
open class LinkMetaData<Source : Entity, Target>(
    override val name: String? = null,
    override val factory: ResourceFactory<Source, Target>? = null,
    override val filter: ((source: Source, value: Any?) -> Boolean)? = childSecurityFilter())

    : MetaData<Source, Target>
