/*
 * Registers the timeout request filter, the policy response filter and the cleanup interceptor
 * together, so the set, read and remove steps stay paired.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext

open class GAPSerializationCancellationPolicyFeature: Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(GAPCustomSerializationTimeoutFilter::class.java)
        context.register(GAPCancellationPolicyResponseFilter::class.java)
        context.register(GAPCancellationPolicyInterceptor::class.java)
        return true
    }
}
