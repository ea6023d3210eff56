package jetbrains.gap.resource.metadata

import java.lang.reflect.ParameterizedType
import java.lang.reflect.TypeVariable
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.UncheckedEnum
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.adaptMapProp
import jetbrains.gap.resource.pojo.adaptNumber

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.delegate(factory: ResourceFactory<Type, Target>? = null) =
    NotNull(PropertyMetaData(null, factory))

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.nullableDelegate(factory: ResourceFactory<Type, Target>? = null) =
    Nullable(PropertyMetaData<Type, Target>(null, factory))

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.delegate(factory: () -> Delegate<Type, Target>) =
    doCreateDelegate(factory = factory)

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.nullableDelegate(factory: () -> Delegate<Type, Target>) =
    doCreateNullableDelegate(factory = factory)

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.readOnlyDelegate(resource: ReadOnlyResourceFactory<Type, Target>? = null,
                                                                               getter: () -> Target): ReadOnlyDelegate<Type, Target> =
    ReadOnlyDelegateImpl(getter, resource)

fun <Type : Base, Base : DelegateProvider<Base>, Target : Entity> Type.editableDelegate(
        resource: ReadOnlyResourceFactory<Type, Target>? = SingleValueResourceFactory(),
        getter: () -> Target): ReadOnlyDelegate<Type, Target> =
        ReadOnlyDelegateImpl(getter, resource)

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.cachingReadOnlyDelegate(
        resource: ReadOnlyResourceFactory<Type, Target>? = null,
        getter: () -> Target
): ReadOnlyDelegate<Type, Target> = CachingReadOnlyDelegateImpl(getter, resource)

fun <Type : Base, Base : DelegateProvider<Base>, Target> Type.lazyDelegate(getter: () -> Target): NotNullLazy<Type, Target> =
    NotNullLazy(getter)

fun <Type : Base, Base : DelegateProvider<Base>> Type.integer(
    initializer: (() -> Int)? = null): Delegate<Type, Int> = doCreateIntWrapper(initializer)

fun <Type : Base, Base : DelegateProvider<Base>> Type.byte(
    initializer: (() -> Byte)? = null): Delegate<Type, Byte> = doCreateByteWrapper(initializer)

fun <Type : Base, Base : DelegateProvider<Base>> Type.boolean(
    initializer: (() -> Boolean)? = null): Delegate<Type, Boolean> = doCreateBooleanWrapper(
    initializer)

fun <Type : Base, Base : DelegateProvider<Base>> Type.long(
    initializer: (() -> Long)? = null) : Delegate<Type, Long> = doCreateLongWrapper(initializer)

fun <Type : Base, Base : DelegateProvider<Base>> Type.string_required(
    initializer: (() -> String)? = null): Delegate<Type, String> = doCreateStringWrapper(initializer)

fun <Type : Base, Base : DelegateProvider<Base>> Type.string(): Delegate<Type, String?> =
    doCreateStringWrapperNullable()

fun <Type : Base, Base : DelegateProvider<Base>> Type.text(): Delegate<Type, String?> = doCreateTextWrapper()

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
    val adapted = when (val result = thisRef.map[property.name]) {
        is Map<*, *> -> adaptMapProp(result, getBaseType(property.returnType.javaType) as Class<Target>, property) as Target
        is String -> when (val type = getBaseType(property.returnType.javaType)) {
            is Class<*> -> if (Enum::class.java.isAssignableFrom(type)) UncheckedEnum.valueOf(type, result) as Target
            else result as Target
            else -> result as Target
        }
        is List<*> -> {
            val javaType = property.returnType.javaType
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
    return adapted
}
