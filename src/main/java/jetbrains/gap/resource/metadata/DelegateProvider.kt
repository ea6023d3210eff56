/*
 * Entity base that creates property delegates, choosing between plain in-memory NotNull or
 * Nullable delegates and delegates built by a supplied factory. Extension functions give entity
 * classes short builders (delegate, integer, string, readOnlyDelegate and others). Some of them
 * route through the open doCreate methods, so a subclass can change how properties are backed;
 * others construct a delegate directly. getPojo reads a POJO property from its backing map and
 * converts the raw value into the property's declared Java type, using getBaseType to reduce
 * generic types to a class.
 */
package jetbrains.gap.resource.metadata

import java.lang.reflect.ParameterizedType
import java.lang.reflect.TypeVariable
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.UncheckedEnum
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.adaptMapProp
import jetbrains.gap.resource.pojo.adaptNumber
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

abstract class DelegateProvider<Type : Entity> : Entity() {
  // POJOs, and calls without a factory, get a plain in-memory delegate
  open fun <Self : Type, Target : Any> doCreateDelegate (
    initializer: (() -> Target?)? = null,
    factory: (() -> Delegate<Self,Target>)? = null
  ): Delegate<Self, Target?> = if (this is POJO || factory == null) NotNull(initializer = initializer)
    else factory() as Delegate<Self, Target?>

  /**
   * Follows the same rule as doCreateDelegate, but the fallback Nullable starts as null and has no
   * initializer.
   */
  open fun <Self : Type, Target : Any> doCreateNullableDelegate(
    factory: (() -> Delegate<Self, Target?>)? = null
  ): Delegate<Self, Target?> = if (this is POJO || factory == null) Nullable(value = null)
    else factory()

  /**
   * The typed wrappers pass no factory, so in this class they always yield NotNull; being open,
   * they can be overridden.
   */
  open fun <Self : Type> doCreateIntWrapper(initializer: (() -> Int?)? = null): Delegate <Self, Int?>
    = doCreateDelegate(initializer)
  open fun <Self : Type> doCreateByteWrapper(initializer: (() -> Byte?)? = null): Delegate <Self, Byte?>
    = doCreateDelegate(initializer)
  open fun <Self : Type> doCreateBooleanWrapper(initializer: (() -> Boolean?)? = null): Delegate <Self, Boolean?>
    = doCreateDelegate(initializer)
  open fun <Self : Type> doCreateLongWrapper(initializer: (() -> Long?)? = null): Delegate <Self, Long?>
    = doCreateDelegate(initializer)
  open fun <Self : Type> doCreateStringWrapper(initializer: (() -> String?)? = null): Delegate <Self, String?>
    = doCreateDelegate(initializer)
  /**
   * Both string and text take the nullable path with no factory, so they start as null.
   */
  open fun <Self : Type> doCreateStringWrapperNullable(): Delegate <Self, String?>
    = doCreateNullableDelegate()
  open fun <Self : Type> doCreateTextWrapper(): Delegate <Self, String?>
    = doCreateNullableDelegate()

  /**
   * The argument must be a NotNull delegate, or the cast throws ClassCastException; the answer
   * comes from NotNull.valueSet for this entity.
   */
  fun valueSet(delegate: Any): Boolean = (delegate as NotNull<*,*>).valueSet(this)
}

/**
 * Builds NotNull directly with the factory in its metadata, so unlike the lambda overload it does
 * no POJO check.
 */
fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.delegate(factory: ResourceFactory<Type, Target>? = null) =
    NotNull(PropertyMetaData(null, factory))

/**
 * Starts as null; casting null to Target is unchecked.
 */
fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.nullableDelegate(factory: ResourceFactory<Type, Target>? = null) =
    Nullable(PropertyMetaData<Type, Target>(null, factory), null as Target)

/**
 * Goes through doCreateDelegate, so a POJO receiver ignores the factory.
 */
fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.delegate(factory: () -> Delegate<Type, Target>) =
    doCreateDelegate(factory = factory as () -> Delegate<Type, Any>) as Delegate<Type, Target>

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.nullableDelegate(factory: () -> Delegate<Type, Target>) =
    doCreateNullableDelegate(factory = factory as () -> Delegate<Type, Any?>) as Delegate<Type, Target>

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.readOnlyDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = null,
                                                                               getter: () -> Target): ReadOnlyDelegate<Type, Target> =
    ReadOnlyDelegateImpl(getter, resource)

/**
 * Works like readOnlyDelegate, but Target must be an Entity and the default resource is a
 * SingleValueResourceFactory.
 */
fun <Type : Base, Base : DelegateProvider<Base>, Target : Entity> Type.editableDelegate(
        resource: ReadOnlyResourceFactory<Type, Target>? = SingleValueResourceFactory(),
        getter: () -> Target): ReadOnlyDelegate<Type, Target> =
        ReadOnlyDelegateImpl(getter, resource)

/**
 * The getter runs once per delegate instance, as CachingReadOnlyDelegateImpl caches its result.
 */
fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.cachingReadOnlyDelegate(
        resource: ReadOnlyResourceFactory<Type, Target>? = null,
        getter: () -> Target
): ReadOnlyDelegate<Type, Target> = CachingReadOnlyDelegateImpl(getter, resource)

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.lazyDelegate(getter: () -> Target): NotNullLazy<Type, Target> =
    NotNullLazy(getter)

/**
 * The cast to the non-null type is unchecked; byte, boolean, long and string_required follow the
 * same pattern.
 */
fun <Type : Base, Base : DelegateProvider<Base>> Type.integer(
    initializer: (() -> Int)? = null): Delegate<Type, Int> = doCreateIntWrapper<Type>(initializer) as Delegate<Type, Int>

fun <Type : Base, Base : DelegateProvider<Base>> Type.byte(
    initializer: (() -> Byte)? = null): Delegate<Type, Byte> = doCreateByteWrapper<Type>(initializer) as Delegate<Type, Byte>

fun <Type : Base, Base : DelegateProvider<Base>> Type.boolean(
    initializer: (() -> Boolean)? = null): Delegate<Type, Boolean> = doCreateBooleanWrapper<Type>(
    initializer) as Delegate<Type, Boolean>

fun <Type : Base, Base : DelegateProvider<Base>> Type.long(
    initializer: (() -> Long)? = null) : Delegate<Type, Long> = doCreateLongWrapper<Type>(initializer) as Delegate<Type, Long>

fun <Type : Base, Base : DelegateProvider<Base>> Type.string_required(
    initializer: (() -> String)? = null): Delegate<Type, String> = doCreateStringWrapper<Type>(initializer) as Delegate<Type, String>

fun <Type : Base, Base : DelegateProvider<Base>> Type.string(): Delegate<Type, String?> =
    doCreateStringWrapperNullable()

fun <Type : Base, Base : DelegateProvider<Base>> Type.text(): Delegate<Type, String?> = doCreateTextWrapper()

/**
 * Reduces a reflected type to a raw one: List<String> gives List, T : Number gives Number, and ?
 * extends Foo gives Foo. Only the first bound is used, and the recursion makes T : List<String>
 * give List.
 */
fun getBaseType(type: java.lang.reflect.Type): java.lang.reflect.Type {
    return when (type) {
        is ParameterizedType -> type.rawType
        is TypeVariable<*> -> getBaseType(type.bounds[0])
        is java.lang.reflect.WildcardType -> getBaseType(type.upperBounds[0])
        else -> type
    }
}

// Converts the raw value stored in the POJO map to the declared type of the property.
fun <Target> getPojo(thisRef: POJO, property: KProperty<*>): Target {
    // A missing key reads as null. Maps are adapted into the property's raw class. Strings become
    // enum constants through UncheckedEnum when that class is an Enum. Numbers go to adaptNumber
    // with the declared class. Anything else is cast unchanged.
    return when (val result = thisRef.map[property.name]) {
        is Map<*, *> -> adaptMapProp(result as Map<String, Any?>, getBaseType(property.returnType.javaType) as Class<Any>, property) as Target
        is String -> when (val type = getBaseType(property.returnType.javaType)) {
            is Class<*> -> if (Enum::class.java.isAssignableFrom(type)) UncheckedEnum.valueOf(type, result) as Target
            else result as Target
            else -> result as Target
        }
        is List<*> -> {
            val javaType = property.returnType.javaType
            // Only a parameterized declaration such as List<Long> supplies an element type: each
            // element of [1, 2] is then adapted to Long, while a raw List keeps its elements as
            // they are.
            if (javaType is ParameterizedType) {
                val componentType = getBaseType(javaType.actualTypeArguments[0])
                            result.map { adapt(it, componentType as Class<Any>) } as Target
            } else {
                result as Target
            }
        }
        is Number -> adaptNumber(result, property.returnType.javaType as Class<*>) as Target
        else -> result as Target
    }
}
