package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO

abstract class DelegateProvider<Type : Entity> : Entity() {
  // POJOs, and calls without a factory, get a plain in-memory delegate
  open fun <Self : Type, Target : Any> doCreateDelegate (
    initializer: (() -> Target?)? = null,
    factory: (() -> Delegate<Self,Target>)? = null
  ): Delegate<Self, Target?> = if (this is POJO || factory == null) NotNull(initializer = initializer)
    else factory() as Delegate<Self, Target?>

  open fun <Self : Type, Target : Any> doCreateNullableDelegate(
    factory: (() -> Delegate<Self, Target?>)? = null
  ): Delegate<Self, Target?> = if (this is POJO || factory == null) Nullable()
    else factory() as Delegate<Self, Target?>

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
  open fun <Self : Type> doCreateStringWrapperNullable(): Delegate <Self, String?>
    = doCreateNullableDelegate()
  open fun <Self : Type> doCreateTextWrapper(): Delegate <Self, String?>
    = doCreateNullableDelegate()

  fun valueSet(delegate: Any): Boolean = (delegate as NotNull<*,*>).valueSet(this)
}
