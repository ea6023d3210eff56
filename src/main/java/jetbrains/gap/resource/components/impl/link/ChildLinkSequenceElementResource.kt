/*
 * Represents one element of a parent's link collection as an editable resource. It hands access
 * checks and entity resolution to its owning ChildLinkSequenceResource. Replacing the element
 * removes the current one and, for a non-null value, adds the resolved replacement through the
 * owner's doApply.
 */
package jetbrains.gap.resource.components.impl.link

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.metadata.MetaData

@Produces("application/json")
open class ChildLinkSequenceElementResource<ParentType : Entity, Type : Entity>(entity: Type, val resource: ChildLinkSequenceResource<ParentType, Type>, val meta: MetaData<ParentType, Collection<Type>>) : SingleEditableValueResource<Type>(entity) {
    override fun assertDeleteAccess() {
        resource.assertUpdateAccess()
    }

    override fun assertReplaceAccess() {
        resource.assertUpdateAccess()
    }

    override fun doSet(value: Type?): Type? {
        try {
            // The current element from doGet is removed first. This way a delete (null value)
            // simply drops it, and a replace does not leave the old entity beside the new one.
            try {
                (resource.property.get(resource.parent) as MutableCollection<Type>).remove(doGet())
            } catch(e: InvocationTargetException) {
                // rethrow what the property accessor itself threw
                throw e.targetException
            }
        } catch(e: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${resource.property.name} property for entity ${resource.parent.id} could not be updated. "
                    + "This property only accepts ${resource.property.returnType}-type value.", e)
        }
        if (value == null) {
            return null
        }
        return resource.doApply(value)
    }
}
