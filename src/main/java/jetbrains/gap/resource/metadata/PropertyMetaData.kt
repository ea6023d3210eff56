/*
 * Holds a property's name override, resource factory and read filter; a null name means the
 * property's own name is used.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory

open class PropertyMetaData<Source : Entity, Target> (
        override val name: String?,
        override val factory: ResourceFactory<Source, Target>?,
        override val filter: ((Source, Any?) -> Boolean)? = null

) : MetaData<Source, Target>
