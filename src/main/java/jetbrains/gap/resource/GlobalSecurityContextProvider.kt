/*
 * Supplies and stores the context that SecurityContext.get and set delegate to.
 */
package jetbrains.gap.resource

interface GlobalSecurityContextProvider {
    fun get(): SecurityContext
    fun set(context: SecurityContext)
}
