/*
 * Exposes one entity held in a mutable reflective property of a parent entity as a JSON resource
 * for get, update, replace and delete. Replacing goes through doSet, which deletes the current
 * child before creating the new one. Creation through ChildEntityCreator stores the result into
 * the parent via setParent. Reflective wrappers are unwrapped, and type mismatches are reported as
 * 400 Bad Request.
 */
package jetbrains.gap.resource.components.impl.entity

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

@Produces("application/json")
abstract class ChildEntity<ParentType : Entity, Type : Entity>(
        override val parent: ParentType,
        override val property: KMutableProperty1<ParentType, Type>,
        override val meta: MetaData<ParentType, Type>
) : FilteredGetter<ParentType, Type>, EntityUpdater<Type>, EntityRemover<Type>, EntityReplacer<Type>, ChildEntityCreator<Type>, DeleteComponent<Type> {
    /**
     * Takes the FilteredGetter implementation of baseType.
     */
    override val baseType: KClass<out Type> get() = super<FilteredGetter>.baseType

    /**
     * The inner catch rethrows the setter's own exception instead of the reflective wrapper.
     * Because that rethrow sits inside the outer try, a ClassCastException from either the call or
     * the setter becomes a BadRequestException.
     */
    override fun setParent(entity: Type) = try {
        try {
            property.set(parent, entity)
        } catch (ex: InvocationTargetException) {
            throw ex.targetException
        }
    } catch (ex: ClassCastException) {
        throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. " +
                "This property only accepts ${property.returnType}-type value.", ex)
    }

    override fun doSet(value: Type?): Type? {
        val oldValue = try {
            try {
                property.get(parent)
            } catch (ex: InvocationTargetException) {
                throw ex.targetException
            }
        } catch (ex: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. " +
                    "This property only accepts ${property.returnType}-type value.", ex)
        }

        // The old child is deleted before any new one is created, so passing null only deletes the
        // existing child and returns null.
        if (oldValue != null) doDelete(oldValue)

        return if (value == null) null else doCreate(value)
    }

    /**
     * Delete access is checked against the child currently returned by doGet.
     */
    override fun assertDeleteAccess() = assertDeleteAccess(doGet())

    /**
     * Replacing needs both delete access to the current child and the parent's update access on
     * this specific property.
     */
    override fun assertReplaceAccess() {
        assertDeleteAccess()
        parent.assertUpdateAccess(this.property)
    }
}
