/*
 * Always returns DummySecurityContext and ignores set, so the context never changes.
 */
package jetbrains.gap.resource

object GlobalDummySecurityContextProvider : GlobalSecurityContextProvider {
    override fun get(): SecurityContext = DummySecurityContext

    override fun set(context: SecurityContext) {

    }
}
