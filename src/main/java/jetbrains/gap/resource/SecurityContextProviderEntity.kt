/*
 * Lets an entity supply its own SecurityContext, which is kept out of JSON serialization.
 */
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore

interface SecurityContextProviderEntity {
    @JsonIgnore
    fun provideContext(): SecurityContext
}
