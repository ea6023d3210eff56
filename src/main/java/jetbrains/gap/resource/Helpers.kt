/*
 * Copies request values from one entity onto another, property by property, and only where the
 * source reports that it provides the property. A ClassCastException inside a copy becomes a 400
 * BadRequestException naming the property, the entity id and the expected type. An
 * InvocationTargetException is unwrapped and its cause is rethrown.
 */
package jetbrains.gap.resource

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.BadRequestException
import javax.ws.rs.core.UriInfo
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

inline fun <Source : Entity, Type> Source.apply(
    that: Entity,
    property: KMutableProperty1<Source, Type>,
    body: (Source) -> Type
) {
    if (that.provides(property)) {
        wrapReflectionInvocation(property) { property.set(this, body(that as Source)) }
    }
}

/**
 * Merges into the existing nested entity through updateFrom instead of replacing the reference.
 */
inline fun <Source : Entity, Type : Entity> Source.update(that: Entity, property: KProperty1<Source, Type>) {
    if (that.provides(property)) {
        wrapReflectionInvocation(property) { property.get(this).updateFrom(property.get(that as Source)) }
    }
}

inline fun <Source : Entity, Type : Entity> Source.applyCollection(
    that: Entity,
    property: KProperty1<Source, Collection<Type>>,
    body: (Source) -> Collection<Type>
) {
    if (that.provides(property)) {
        val value = wrapReflectionInvocation(property) {
            property.get(this) as MutableCollection<Type>
        }
        // The new values are computed before clear, so a failing body leaves the collection
        // unchanged.
        val target = body(that as Source)
        value.clear()
        value.addAll(target)
    }
}

inline fun <Source : Entity, Type> Source.apply(that: Entity, property: KMutableProperty1<Source, Type>) {
    if (that.provides(property)) {
        wrapReflectionInvocation(property) { property.set(this, property.get(that as Source)) }
    }
}

inline fun <R> Entity.wrapReflectionInvocation(property: KProperty1<*, *>, invokable: () -> R): R {
    try {
        return wrapReflectionInvocation(invokable)
    } catch (e: ClassCastException) {
        throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${id} could not be updated. This property only accepts ${property.returnType}-type value.", e)
    }
}

inline fun <R> wrapReflectionInvocation(invokable: () -> R): R {
    try {
        return invokable()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/**
 * An Iterable that is already a Sequence is returned as is; anything else is wrapped lazily.
 */
fun <T> Iterable<T>.toSequenceIfNeeded(): Sequence<T> = when (this) {
    is Sequence<*> -> this as Sequence<T>
    else -> this.asSequence()
}

/**
 * Returns the first value of the named query parameter, or null when it is absent.
 */
operator fun UriInfo.get(name: String): String? = queryParameters.getFirst(name)
