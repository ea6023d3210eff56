/*
 * starts the example API over HTTP: it installs a per-thread security context provider, scans the
 * example package for entity types, then builds a Jersey config from the example resources and
 * error mapper plus the gap registration and serves it with Grizzly on the loopback address under
 * /api/
 */
package jetbrains.gap.example

import java.net.URI
import jetbrains.gap.resource.DummySecurityContext
import jetbrains.gap.resource.GlobalSecurityContextProvider
import jetbrains.gap.resource.SecurityContext
import jetbrains.gap.resource.pojo.EntityTypeResolver
import jetbrains.gap.resource.pojo.registerGap
import org.glassfish.grizzly.http.server.HttpServer
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.reflections.util.FilterBuilder

// keeps the context that an entity hands in while it is being written, per request thread
object ThreadSecurityContextProvider : GlobalSecurityContextProvider {
    private val current = ThreadLocal<SecurityContext>()

    /**
     * a thread where nothing was set gets DummySecurityContext, never null
     */
    override fun get(): SecurityContext = current.get() ?: DummySecurityContext

    override fun set(context: SecurityContext) = current.set(context)
}

fun start(port: Int): HttpServer {
    SecurityContext.provider = ThreadSecurityContextProvider
    EntityTypeResolver.scan {
        forPackage("jetbrains.gap.example")
        filterInputsBy(FilterBuilder().includePackage("jetbrains.gap.example"))
    }
    val config = ResourceConfig(ProjectsResource::class.java, UsersResource::class.java, SettingsResource::class.java, ApiErrorMapper::class.java).registerGap()
    return GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:$port/api/"), config)
}

fun main() {
    // defaults to 8080; a non-numeric property throws NumberFormatException
    val port = System.getProperty("gap.example.port", "8080").toInt()
    start(port)
    println("GAP example listening on http://127.0.0.1:$port/api/")
    // joining the current thread never returns, so the process keeps serving after start returns
    Thread.currentThread().join()
}
