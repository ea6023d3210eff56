/*
 * Chains permission checks: deleting defaults to updating, property updates default to updating,
 * and updating defaults to access. So canAccess alone decides all four unless a subclass overrides
 * them. Each assert method throws ForbiddenException when its check returns false.
 */
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KProperty1

interface Secured {
    fun canAccess(): Boolean

    fun canUpdate() = canAccess()

    fun canUpdateProperty(property: KProperty1<*, *>) = canUpdate()

    fun canDelete() = canUpdate()

    fun assertAccess() {
        if (!canAccess()) {
            throw ForbiddenException()
        }
    }

    fun assertUpdateAccess() {
        if (!canUpdate()) {
            throw ForbiddenException()
        }
    }

    fun assertUpdateAccess(property: KProperty1<*, *>) {
        if (!canUpdateProperty(property)) {
            throw ForbiddenException()
        }
    }

    fun assertDeleteAccess() {
        if (!canDelete()) {
            throw ForbiddenException()
        }
    }
}
