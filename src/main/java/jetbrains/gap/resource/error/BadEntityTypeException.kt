/*
 * Signals a request value of the wrong type as a JAX-RS bad request.
 */
package jetbrains.gap.resource.error

import javax.ws.rs.BadRequestException

/**
 * A non-blank message comes first, followed by "; "; a blank one leaves only the sentence naming
 * both classes by simple name.
 */
open class BadEntityTypeException(val actualClass: Class<*>, val expectedClass: Class<*>, message: String = "") :
  BadRequestException((if (message.isNotBlank()) "$message; " else "") +
    "The API expects ${expectedClass.simpleName}-type values but encountered ${actualClass.simpleName}-type instead.") {
}
