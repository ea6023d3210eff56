/*
 * Maps a reflected Java type to the Kotlin class of its values, unwrapping generic parameters and
 * collections recursively.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import jetbrains.gap.resource.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

internal fun <T : Any> returnType(type: Type): KClass<T> {
    return when (type) {
        is Class<*> -> {
            type.kotlin as KClass<T>
        }
        is TypeVariable<*> -> {
            // Type variables and wildcards resolve through their first bound, so T : Entity gives
            // Entity and ? extends X gives X.
            returnType<T>(type.bounds[0])
        }
        is WildcardType -> {
            returnType<T>(type.upperBounds[0])
        }
        is ParameterizedType -> {
            // A collection resolves to its element type, so List<User> yields User, while any
            // other generic type yields its raw class.
            if (Collection::class.java.isAssignableFrom(type.rawType as Class<*>)) {
                returnType<T>(type.actualTypeArguments[0])
            } else {
                returnType(type.rawType)
            }
        }
        else -> throw UnsupportedOperationException()
    }
}

internal fun <Type : Entity> Type.assertUpdateAccess(property: KProperty1<Type, *>) = this.assertUpdateAccess(property)
