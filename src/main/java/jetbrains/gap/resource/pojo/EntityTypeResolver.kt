/*
 * Maps type ids to concrete Entity subclasses found by a Reflections scan and resolves ids back to
 * classes. Each scan method replaces the scanner and runs install, which adds to the shared map
 * without clearing it, so scans accumulate; lookups fall back to Class.forName.
 */
package jetbrains.gap.resource.pojo

import java.lang.reflect.Modifier
import java.net.URL
import java.util.HashMap
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.getTypeId
import org.reflections.Reflections
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

object EntityTypeResolver {
    private val classIds: MutableMap<String, Class<*>> = HashMap()
    private lateinit var reflections: Reflections

    fun scanClasspath() {
        reflections = Reflections(ClasspathHelper.forJavaClassPath())
        install()
    }
    fun scanURLs(urls: Array<URL>) {
        val config = ConfigurationBuilder()
            .addUrls(*urls)
        reflections = Reflections(config)
        install()
    }

    fun scan(configure: ConfigurationBuilder.() -> Unit) {
        val config = ConfigurationBuilder()
            .apply(configure)
        reflections = Reflections(config)
        install()
    }

    private fun install() {
        val entityClasses = reflections.getSubTypesOf(Entity.clazz)
            .filterNot { Modifier.isAbstract(it.modifiers) }
        for (c in entityClasses) {
            val typeId = getTypeId(c)
            // A repeated id is allowed only for a class of the same name, such as one a rescan
            // finds again.
            if (classIds.containsKey(typeId)) {
                val existing = classIds[typeId]
                if (existing?.name != c.name) {
                    throw IllegalStateException("${existing?.name} and ${c.name} have same names")
                }
            }
            classIds[typeId] = c
        }
    }

    /**
     * Yields null for an id that is neither registered nor loadable as a class name.
     */
    fun getClassForId(id: String) = try {
        if (classIds.containsKey(id)) classIds[id] else Class.forName(id)
    } catch (ex: ClassNotFoundException) {
        null
    }
}
