/*
 * Handles PUT for a whole list: a null body is rejected, replace access is checked, each element
 * is adapted to baseType, and the list goes to doSet, whose resulting sequence is returned as a
 * list.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt

import kotlin.reflect.KClass

interface SequenceReplacer<Type : Entity> : EditSequenceComponent<Type>, Resource<Type> {
    val baseType: KClass<out Type>
    fun assertReplaceAccess()

    fun doReplace(newValue: List<Type>) = doSet(newValue)

    @PUT
    fun put(newValue: List<Entity>?): List<Entity> {
        if (newValue == null) {
            throw IllegalArgumentException("Empty request body is not allowed for PUT requests")
        }
        assertReplaceAccess()
        val clazz = baseType.java
        return doReplace(newValue.map { (it as POJO).adapt(clazz) }).toList()
    }
}
