/*
 * Exposes a parent entity's collection property as a JSON resource that can be listed through a
 * filter, replaced wholesale, edited, and have elements added or deleted. Writes change the
 * collection read reflectively from the parent. Replace and update access both defer to the
 * parent's update check for that property. Each element is wrapped in a
 * ChildEntitySequenceElementResource that shares this resource and its metadata.
 */
package jetbrains.gap.resource.components.impl.entity

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.FilteredSequenceGetter
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

@Produces("application/json")
abstract class ChildEntitySequenceResource<ParentType : Entity, Type : Entity>(
                                                                         override val parent: ParentType,
                                                                         override val property: KProperty1<ParentType, Collection<Type>>,
                                                                     override val meta: MetaData<ParentType, Collection<Type>>)
  : FilteredSequenceGetter<ParentType, Type>, SequenceReplacer<Type>, EditComponent<Type>, ChildEntityCreator<Type>, DeleteComponent<Type> {
  override val baseType: KClass<out Type> get() = super<FilteredSequenceGetter>.baseType


  override fun doApply(entity: Type): Type = doCreate(entity)

  override fun getElementResource(element: Type): Any = ChildEntitySequenceElementResource(element, this, meta)

  /**
   * Reconciles the live collection with newValue. For example, with current ids {1,2,3} and new
   * items with ids {2,4} plus one without an id, 1 and 3 are deleted, 2 is kept, and 4 and the
   * id-less item are created.
   */
  override fun doSet(newValue: List<Type>): Sequence<Type> {
    @Suppress("UNCHECKED_CAST")
    val collection: MutableCollection<Type> = try {
      try {
        property.get(parent) as MutableCollection<Type>
      } catch(e: InvocationTargetException) {
        // Rethrowing targetException surfaces the exception raised by the getter itself instead of
        // the reflective wrapper.
        throw e.targetException
      }
    } catch(e: ClassCastException) {
      // A collection that cannot be cast to MutableCollection is reported to the client as a 400
      // Bad Request.
      throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. " +
          "This property only accepts ${property.returnType}-type value.", e)
    }
    // delete all entities that are not present in the provided collection
    // by determining which ids must be preserved
    val withId = newValue.filter { it.provides(Entity::id) }.map(Entity::id).toMutableSet()

    // Iterates a copy so that deletions made while looping do not alter the collection being
    // traversed.
    collection.toList().forEach {
      val id = it.id
      if(id in withId) {
        withId.remove(id)
      } else {
        doDelete(it)
      }
    }

    // then create the new ones (old id=new id are skipped)
    newValue.filter { !it.provides(Entity::id) || it.id in withId }.map {
      doCreate(it)
    }

    // Returns the updated collection through the same filter that reads use.
    return filterAll()
  }

  override fun setParent(entity: Type) {
    try {
      try {
        @Suppress("UNCHECKED_CAST")
        (property.get(parent) as MutableCollection<Type>).add(entity)
      } catch(e: InvocationTargetException) {
        throw e.targetException
      }
    } catch(e: ClassCastException) {
      throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. " +
          "This property only accepts ${property.returnType}-type value.", e)
    }
  }

  override fun assertUpdateAccess() {
    parent.assertUpdateAccess(property)
  }

  override fun assertReplaceAccess() {
    assertUpdateAccess()
  }
}
