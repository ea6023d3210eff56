/*
 * Provides a context that, lacking its own canAccess, denies every target.
 */
package jetbrains.gap.resource

object DummySecurityContext : SecurityContext
