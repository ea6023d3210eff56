/*
 * Implements POST as a partial update: the current entity from doGet receives the posted values
 * through updateFrom and is returned, or 404 if absent.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.NotFoundException

import jetbrains.gap.resource.Entity

interface EntityUpdater<Type : Entity> : EditComponent<Type>, ReadEntityComponent<Type> {
    override fun doApply(entity: Type): Type {
        val current = doGet() ?: throw NotFoundException()
        current.updateFrom(entity)
        return current
    }

    override fun assertUpdateAccess() {
        doGet()?.assertUpdateAccess() ?: return
    }
}
