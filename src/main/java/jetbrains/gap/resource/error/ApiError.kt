/*
 * Holds one API error for JSON output: a code, a description, an optional developer message, field
 * and URI, and nested child errors, with equality and hashing over all six properties.
 */
package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonInclude
import java.net.URI

/**
 * Jackson skips null properties when writing; error and error_description default to empty
 * strings, so they are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
open class ApiError(val error: String = "", val error_description: String = "",
                    val error_developer_message: String? = null, val error_field: String? = null,
                    val error_uri: URI? = null, var error_children: Iterable<ApiError>? = null) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Null, and any object of a different class, subclasses included, is unequal, even with the
    // same field values.
    if (other?.javaClass != javaClass) return false

    other as ApiError

    if (error != other.error) return false
    if (error_description != other.error_description) return false
    if (error_developer_message != other.error_developer_message) return false
    if (error_field != other.error_field) return false
    if (error_uri != other.error_uri) return false
    if (error_children != other.error_children) return false

    return true
  }

  override fun hashCode(): Int {
    var result = error.hashCode()
    // Each step adds 31 times the running result plus the next hash: hashes 1 then 2 give 1 + 31 +
    // 2 = 34.
    result += 31 * result + error_description.hashCode()
    result += 31 * result + (error_developer_message?.hashCode() ?: 0)
    result += 31 * result + (error_field?.hashCode() ?: 0)
    result += 31 * result + (error_uri?.hashCode() ?: 0)
    result += 31 * result + (error_children?.hashCode() ?: 0)
    return result
  }
}
