/*
 * Child values that are not Secured pass, while Secured values and entities pass only when
 * canAccess returns true.
 */
package jetbrains.gap.resource

inline fun <ParentType : Entity> childSecurityFilter(): (ParentType, Any?) -> Boolean = { _, value -> (value as? Secured)?.let { it.canAccess() } ?: true }

val defaultSecurityFilter: (Entity) -> Boolean = { it.canAccess() }
