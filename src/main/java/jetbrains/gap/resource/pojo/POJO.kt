/*
 * Helpers for proxy-backed entities. The POJO interface exposes an entity's backing map and source
 * class, while the adapt functions convert raw deserialized values into the types a property
 * expects. Maps become proxy instances chosen by an optional "$type" entry, numbers are converted
 * to the requested boxed type, and strings become enum constants. value sets a property by calling
 * its setter through reflection.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.error.BadEntityTypeException
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

interface POJO {
    @get:JsonIgnore
    val sourceClazz: Class<*>

    val map: Map<String, *>
}

/**
 * Maps each boxed wrapper class to its primitive class, so setters declared with primitive
 * parameters can be found.
 */
val PRIMITIVES: Map<Class<*>, Class<*>> = hashMapOf(
        Boolean::class.javaObjectType to Boolean::class.java,
        Byte::class.javaObjectType to Byte::class.java,
        Char::class.javaObjectType to Char::class.java,
        Short::class.javaObjectType to Short::class.java,
        Int::class.javaObjectType to Int::class.java,
        Long::class.javaObjectType to Long::class.java,
        Float::class.javaObjectType to Float::class.java,
        Double::class.javaObjectType to Double::class.java)

/**
 * Converts a number to the requested boxed type. For example, Integer 5 requested as Long becomes
 * 5L, and Double 2.9 requested as Int truncates to 2. Char and Boolean have no entry, so those
 * targets leave the number unchanged.
 */
val NUMBERS_ADAPT: Map<Class<*>, (Number) -> Number> = hashMapOf<Class<*>, (Number) -> Number>(
        Byte::class.javaObjectType to { n -> n.toByte() },
        Short::class.javaObjectType to { n -> n.toShort() },
        Int::class.javaObjectType to { n -> n.toInt() },
        Long::class.javaObjectType to { n -> n.toLong() },
        Float::class.javaObjectType to { n -> n.toFloat() },
        Double::class.javaObjectType to { n -> n.toDouble() }
)

val NUMBER_CLASSES = NUMBERS_ADAPT.keys

// primitive type name -> boxed class
val PRIMITIVES_REV = hashMapOf(*PRIMITIVES.map { it.value.name to it.key }.toTypedArray())

/**
 * Unchecked cast that throws ClassCastException when the entity is not a POJO.
 */
val <Type : Entity> Type.sourceClazz
    get() = (this as POJO).sourceClazz as Class<out Type>

/**
 * For value types the reified class is the boxed wrapper, for example Integer for Int, which is
 * why the overload below retries with the primitive.
 */
inline fun <Type : Entity, reified Value> Type.value(prop: KProperty1<Type, Value>, value: Value) =
        this.value(prop, value, Value::class.java)

fun <Type : Entity, Value> Type.value(prop: KProperty1<Type, Value>, value: Value, clazz: Class<*>) {
    // getDeclaredMethod searches only the runtime class itself, not inherited methods.
    val setterName = POJOFactory.getSetterName(prop.name)
    val declaredMethod = try {
        javaClass.getDeclaredMethod(setterName, clazz)
    } catch (noSuchMethod: NoSuchMethodException) {
        // fall back to a setter declared with the primitive type
        val primitive = PRIMITIVES[clazz]
        // Classes with no primitive form rethrow the original lookup failure.
        if (primitive == null) {
            throw noSuchMethod
        }
        javaClass.getDeclaredMethod(setterName, primitive)
    }
    declaredMethod.invoke(this, value)
}

/**
 * Recursively converts raw values. Lists are converted element by element using the same target
 * class, but only ArrayList instances are matched. Strings become enum constants through
 * UncheckedEnum when the target is an enum. All other values are returned unchanged.
 */
internal fun adapt(obj: Any?, clazz: Class<Any>): Any? {
    when (obj) {
        is Map<*, *> -> {
            return adaptMap(obj as Map<String, Any?>, clazz)
        }
        is ArrayList<*> -> {
            return obj.map { adapt(it, clazz) }
        }
        is Number -> {
            return adaptNumber(obj, clazz)
        }
        is String -> {
            if (Enum::class.java.isAssignableFrom(clazz)) {
                return UncheckedEnum.valueOf(clazz, obj)
            }
            return obj
        }
        else -> return obj
    }
}

fun <Type : Any> POJO.adapt(clazz: Class<out Type>): Type {
    // An instance of the target class is returned as it is; otherwise a new proxy is built from
    // its map.
    if (clazz.isAssignableFrom(javaClass)) {
        return this as Type
    } else {
        return adaptMap(map, clazz)
    }
}

fun <Type : Any> adaptMapProp(map: Map<String, Any?>, clazz: Class<out Type>, property: KProperty<*>?): Type {
    val typeName = map["\$type"]

    // an explicit "$type" entry selects the concrete entity class
    val concreteClass = if (typeName !is String) clazz else EntityTypeResolver.getClassForId(typeName) ?: throw fieldException(clazz, property)

    val proxyClazz = POJOFactory.proxyClass(concreteClass)

    val constructors = proxyClazz.declaredConstructors

    if (constructors.isEmpty()) {
        throw fieldException(clazz, property)
    }

    // The first declared constructor is expected to take the backing map.
    val proxyConstructor = constructors[0]

    val result = proxyConstructor.newInstance(map)

    // When "$type" names a class that is not a subtype of clazz, this check throws
    // BadEntityTypeException.
    if (!clazz.isInstance(result)) {
        throw BadEntityTypeException(result.javaClass, clazz, "The value provided for the ${property?.name} property doesn’t match the expected format.")
    }

    return result as Type
}

private fun <Type : Any> fieldException(clazz: Class<out Type>, property: KProperty<*>?) = if (property == null) FieldException("unknown", null, "Cannot interpret value as ${clazz.name}") else FieldException(property.name, getContainer(property), "Cannot interpret value as ${clazz.name}")

fun <Type : Any> adaptMap(map: Map<String, Any?>, clazz: Class<out Type>) =
        adaptMapProp(map, clazz, null as KProperty<*>?)

/**
 * Targets missing from NUMBERS_ADAPT, including primitive classes and non-numeric types, leave the
 * number unchanged.
 */
internal fun adaptNumber(obj: Number, clazz: Class<*>) =
        NUMBERS_ADAPT[clazz]?.invoke(obj) ?: obj
