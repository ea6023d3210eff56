/*
 * Exposes a parent entity's collection-valued link property as a JSON sequence resource that
 * supports listing, appending one element and replacing the whole set. Each write reads the
 * collection from the property and changes it in place, without assigning a new collection.
 * Incoming entities are resolved with find before they are stored. Each element is served by a
 * ChildLinkSequenceElementResource that calls back into this resource for access checks and
 * doApply.
 */
package jetbrains.gap.resource.components.impl.link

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
abstract class ChildLinkSequenceResource<ParentType : Entity, Type : Entity>(override val parent: ParentType, override val property: KProperty1<ParentType, Collection<Type>>, override val meta: MetaData<ParentType, Collection<Type>>) : FilteredSequenceGetter<ParentType, Type>, SequenceReplacer<Type>, EditComponent<Type>, FindComponent<Type> {
    /**
     * FilteredSequenceGetter and FindComponent both declare baseType, so an explicit override
     * picks the getter's value for find to use.
     */
    override val baseType: KClass<out Type> get() = super<FilteredSequenceGetter>.baseType

    override fun assertUpdateAccess() {
        parent.assertUpdateAccess(property)
    }

    /**
     * Replacing the whole collection needs the same permission as updating it.
     */
    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }

    override fun doApply(entity: Type): Type {
        // An entity that cannot be resolved is rejected with a 400 before the collection is
        // changed.
        val found = find(entity) ?: throw BadRequestException()
        try {
            try {
                (property.get(parent) as MutableCollection<Type>).add(found)
                return found
            } catch(e: InvocationTargetException) {
                // rethrow what the property accessor itself threw
                throw e.targetException
            }
        } catch(e: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. "
                    + "This property only accepts ${property.returnType}-type value.", e)
        }
    }

    override fun getElementResource(element: Type): Any {
        // The element resource keeps this resource so that its delete and replace reuse
        // assertUpdateAccess and doApply here.
        return ChildLinkSequenceElementResource(element, this, meta)
    }

    override fun doSet(newValue: List<Type>): Sequence<Type> {
        val collection = try {
            try {
                property.get(parent) as MutableCollection<Type>
            } catch(e: InvocationTargetException) {
                // rethrow what the property accessor itself threw
                throw e.targetException
            }
        } catch(e: ClassCastException) {
            throw BadRequestException("Due to a type mismatch, the ${property.name} property for entity ${parent.id} could not be updated. "
                    + "This property only accepts ${property.returnType}-type value.", e)
        }
        // resolve every link first, so that an unknown one leaves the collection as it was
        val found = newValue.map {
            find(it) ?: throw BadRequestException()
        }
        // Clearing and then refilling keeps the parent's own collection object. For example, [a,
        // b] with input [b, c] ends as [b, c].
        collection.clear()
        collection.addAll(found)
        // The result is read back through filterAll, so the caller sees the stored collection as a
        // normal listing would show it.
        return filterAll()
    }
}
