/*
 * Base class for JSON-serialized entities, with identity by id, a polymorphic type id and access
 * checks. The provides hooks report every property as present by default, and subclasses can
 * override them so that partial updates and toString skip values the entity lacks.
 */
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver
import jetbrains.exodus.util.StringBuilderSpinAllocator
import jetbrains.gap.resource.pojo.GapTypeIdResolver
import jetbrains.gap.resource.pojo.isShortAndCustomNamesEnabled
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

@JsonTypeIdResolver(GapTypeIdResolver::class)
@JsonTypeInfo(
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    use = JsonTypeInfo.Id.CUSTOM,
    property = "\$type"
)
abstract class Entity : Secured {
    companion object {
        val clazz = Entity::class.java
    }

    /**
     * With the default global provider, the fallback context denies every target, so only
     * isAccessible can grant access.
     */
    final override fun canAccess() = isAccessible() || SecurityContext.get().canAccess(this)

    /**
     * With short names on, a class without CustomTypeId yields its simple name; otherwise the
     * fully qualified class name is used. Jackson reads the result as the existing type property.
     */
    open val `$type`: String
            get() =
                if (isShortAndCustomNamesEnabled()) getTypeId(this::class.java)
                else this::class.java.name

    abstract val id: String
        get

    protected abstract fun isAccessible(): Boolean

    open fun <X, Y> provides(property: KProperty1<X, Y>): Boolean = provides(property.name, property.returnType.isMarkedNullable)

    open fun provides(name: String): Boolean = true
    // to exclude values by nullability
    open fun provides(name: String, nullableValue: Boolean): Boolean {
        return true
    }

    open fun provide(name: String) {}

    fun provide(property: KProperty<*>) {
        provide(property.name)
    }

    open fun updateFrom(that: Entity) {}

    /**
     * Equality and hash use only id, so entities of different subclasses that share an id compare
     * equal.
     */
    override fun equals(other: Any?) = (other as? Entity)?.let { id == it.id } ?: false

    override fun hashCode() = id.hashCode()

    override fun toString() = with(StringBuilderSpinAllocator.alloc()) { try {
        append(this@Entity.javaClass)
        append(": id = ")
        if (provides(Entity::id)) {
            append(id)
        }
        toString()
    } finally {
        StringBuilderSpinAllocator.dispose(this)
    }}
}
