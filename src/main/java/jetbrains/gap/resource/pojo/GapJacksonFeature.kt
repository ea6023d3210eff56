/*
 * registers gap JSON handling in a JAX-RS configuration: a filtering provider as reader and
 * writer, singleton filter providers, header filter, writer interceptor and a cancellation feature
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import javax.inject.Singleton
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.GenericType
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import org.glassfish.jersey.internal.inject.AbstractBinder
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

open class GapJacksonFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(GapFilteringJsonProvider::class.java, MessageBodyReader::class.java, MessageBodyWriter::class.java)
        context.register(object : AbstractBinder() {
            override fun configure() {
                // the anonymous GenericType subclasses keep the FilterProvider type argument, so
                // injection matches the generic contract
                bind(GapObjectProvider::class.java).to(object : GenericType<ObjectProvider<FilterProvider>>() {}).`in`(Singleton::class.java)
                bind(GapFilteringObjectProvider::class.java).to(object : GenericType<ObjectGraphTransformer<FilterProvider>>() {}).`in`(Singleton::class.java)
            }
        })
        context.register(CustomTypeResolverHeaderFilter::class.java)
        context.register(CustomTypeResolverHeaderWriterInterceptor::class.java)
        context.register(GAPSerializationCancellationPolicyFeature::class.java)
        // true tells JAX-RS the feature is enabled
        return true
    }
}
