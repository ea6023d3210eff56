/*
 * Exception thrown when a property filter id has no matching sub-filter.
 */
package jetbrains.gap.resource.pojo

class FilterNotFoundException(message: String) : Exception(message)
