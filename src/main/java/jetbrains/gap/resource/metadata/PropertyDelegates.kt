/*
 * Returns the one shared empty metadata object, cast to whatever type pair the caller needs.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

@Suppress("UNCHECKED_CAST")
fun <Source : Entity, Target : Any?> simple(): PropertyMetaData<Source, Target> {
    return EmptyPropertyMeta as PropertyMetaData<Source, Target>
}
