/*
 * Shared contract for metadata: an optional name, factory and read filter.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory

interface MetaData<Source : Entity, Target : Any?> {
    val name: String?
    val factory: ResourceFactory<Source, Target>?
    val filter: ((Source, Any?) -> Boolean)?
}
