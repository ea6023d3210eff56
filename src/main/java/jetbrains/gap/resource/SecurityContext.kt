/*
 * get and set delegate to the volatile, replaceable provider, and a context denies every target
 * unless canAccess is overridden.
 */
package jetbrains.gap.resource

interface SecurityContext {

    fun canAccess(target: Any?): Boolean = false


    companion object  {

        fun get(): SecurityContext {
            return provider.get()
        }

        @Volatile
        var provider: GlobalSecurityContextProvider = GlobalDummySecurityContextProvider

        fun set(context: SecurityContext) {
            provider.set(context)
        }
    }
}
