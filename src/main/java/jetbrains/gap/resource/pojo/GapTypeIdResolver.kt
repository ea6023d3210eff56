/*
 * Supplies the type id Jackson writes for polymorphic values. Entities report their own $type
 * string, and any other value falls back to class-name ids with Entity as the base type. Also
 * decides whether short and custom names are on, preferring a per-thread flag over a system
 * property.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver
import com.fasterxml.jackson.databind.type.TypeFactory
import jetbrains.gap.resource.Entity

class GapTypeIdResolver : ClassNameIdResolver(TypeFactory.defaultInstance().constructType(Entity::class.java), null) {
    override fun idFromValue(value: Any) = getId(value, value.javaClass)

    override fun idFromValueAndType(value: Any, type: Class<*>) = getId(value, type)

    private fun getId(value: Any, cls: Class<*>): String {
        if (value is Entity) {
            return value.`$type`
        }

        return _idFrom(value, cls, _typeFactory)
    }

    override fun getMechanism(): JsonTypeInfo.Id? {
        return JsonTypeInfo.Id.CUSTOM
    }

}

private val isShortAndCustomNamesSystemProperty by lazy { System.getProperty("jetbrains.gap.pojo.shortClassNames") == "true" }

val customNameHeaderProvidedHolder = ThreadLocal<Boolean>()

/**
 * A per-thread value wins whenever it is set, even false; otherwise the system property, read only
 * once, decides.
 */
internal fun isShortAndCustomNamesEnabled() = customNameHeaderProvidedHolder.get() ?: isShortAndCustomNamesSystemProperty
