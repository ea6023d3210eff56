/*
 * Resource for one element of a collection-valued parent property; storage, deletion, creation and
 * access checks go through the owning ChildEntitySequenceResource. Replacing removes the old
 * element from the parent's collection, deletes it, then applies the new value through the
 * sequence resource.
 */
package jetbrains.gap.resource.components.impl.entity

import java.lang.reflect.InvocationTargetException

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.metadata.MetaData

@Produces("application/json")
open class ChildEntitySequenceElementResource<ParentType : Entity, Type : Entity>(
        entity: Type,
        val resource: ChildEntitySequenceResource<ParentType, Type>,
        val meta: MetaData<ParentType, Collection<Type>>
) : SingleEditableValueResource<Type>(entity) {

    override fun doSet(value: Type?): Type? {
        val oldValue = doGet()
        if (oldValue != null) {
            // The property value is cast to MutableCollection so the old element can be removed in
            // place; a failed cast or a ClassCastException from the getter becomes a
            // BadRequestException.
            try {
                try {
                    (resource.property.get(resource.parent) as MutableCollection<Type>).remove(oldValue)
                } catch (ex: InvocationTargetException) {
                    throw ex.targetException
                }
            } catch (ex: ClassCastException) {
                throw BadRequestException("Due to a type mismatch, the ${resource.property.name} property for entity ${resource.parent.id} could not be updated. " +
                        "This property only accepts ${resource.property.returnType}-type value.", ex)
            }

            // Deletion runs only after the element has been removed from the parent's collection.
            resource.doDelete(oldValue)
        }

        // A null value leaves the element removed and returns null; otherwise the sequence
        // resource's doApply produces the result.
        return if (value == null) null else resource.doApply(value)
    }

    override fun assertDeleteAccess() = resource.assertDeleteAccess(value)

    /**
     * Replacing requires delete access on this element and update access on the parent's
     * collection property.
     */
    override fun assertReplaceAccess() {
        assertDeleteAccess()
        resource.parent.assertUpdateAccess(resource.property)
    }

}
