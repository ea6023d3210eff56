/*
 * Field exception reporting that the named field of a class was null.
 */
package jetbrains.gap.resource.pojo

open class GapNullPropertyException(field: String, clazz: Class<*>) : FieldException(field, clazz, description = "Field $field is null")
