/*
 * Resolves a named sub-resource of an entity loaded through doGet. It finds the member property
 * named by the path and the delegate behind it, then hands both to a factory chosen by the
 * property's kind. Mutable properties use the factory in the delegate's metadata, while read-only
 * ones use the ReadOnlyDelegate's resource and filter. If neither gives a result, an Entity stored
 * under the path in the entity's @JsonAnyGetter map is wrapped instead, and otherwise
 * NotFoundException is thrown.
 */
package jetbrains.gap.resource.components.impl

import com.fasterxml.jackson.annotation.JsonAnyGetter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.SubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.POJOFactory
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

interface DelegateBasedSubResourceGetter<Type : Entity> : SubResourceGetter<Type> {
    override fun doGetSubResource(path: String): Any {
        // A missing entity is reported as not found before any reflection runs.
        val self = doGet() ?: throw NotFoundException()
        val property = self::class.memberProperties.firstOrNull { it.name == path }
        val delegate = getDelegate(self, path)
        // Both the Kotlin property and its delegate must exist; if either is missing, the code
        // goes straight to the map fallback.
        if (property != null && delegate != null) {
            if (property is KMutableProperty1<*, *>) {
                // Only link and property delegates carry metadata here, so any other delegate on a
                // mutable property falls through to the fallback.
                val meta = when (delegate) {
                    is LinkDelegate<*, *> -> delegate.meta
                    is PropertyDelegate<*, *> -> delegate.meta
                    else -> null
                }
                if (meta != null) {
                    // The cast uses as?, so metadata whose factory is not a ResourceFactory falls
                    // through instead of failing.
                    val factory = meta.factory as? ResourceFactory<Type, Any?>
                    if (factory != null) {
                        return factory.getSubResourceForEntity(self, property as KMutableProperty1<Type, Any?>, meta as MetaData<Type, Any?>)
                    }
                }
            } else if (delegate is ReadOnlyDelegate<*, *>) {
                val casted = delegate as ReadOnlyDelegate<Type, Any?>
                val resourceFactory = casted.resource
                if (resourceFactory != null) {
                    val result = resourceFactory.getSubResourceForEntity(self, property as KProperty1<Type, Any?>, casted.filter)
                    // A null result from the read-only factory is not returned, which lets the map
                    // fallback still run.
                    if (result != null) return result
                }
            }
        }

        // Fall back to entries exposed through a @JsonAnyGetter map
        val anyGetter = getAnyGetter(self)
        if (anyGetter != null) {
            val o = try {
                anyGetter.invoke(self)
            } catch (e : InvocationTargetException) {
                // Rethrows the exception raised inside the getter itself rather than the
                // reflection wrapper.
                throw e.targetException
            }
            if (o is Map<*, *>) {
                // Only an Entity under the exact path key is used; a non-map result or another
                // value type ends in not found.
                val entity = o[path] as? Entity
                if (entity != null) {
                    return SingleValueWithSubResources(entity)
                }
            }
        }
        throw NotFoundException(getNotFoundMessage(path))
    }

    companion object {
        fun <Type : Entity> getAnyGetter(entity: Type): Method? {
            // Searches only methods declared on the runtime class, not inherited ones, and takes
            // the first zero-argument method carrying the annotation.
            return entity.javaClass.declaredMethods.firstOrNull { it.parameterCount == 0 && it.getAnnotation(JsonAnyGetter::class.java) != null }
        }

        fun getNotFoundMessage(path: String) = "No subresource for path $path"

        fun <T : Entity> getDelegate(entity: T, path: String): Any? {
            // POJO wrappers are looked up by their sourceClazz rather than their own class, and
            // the field found is then read on the entity itself; no field gives a null delegate.
            val field = when (entity) {
                is POJO -> POJOFactory.getDelegate(entity.sourceClazz, path)
                else -> POJOFactory.getAndCheckDelegate(entity.javaClass, path)
            }
            return field?.get(entity)
        }
    }

}
