/*
 * Counts serializations of an object, identified by its id and type.
 */
package jetbrains.gap.resource.monitoring

data class ObjectPropertiesSerializationMonitor(val id: String, val type: String, var count: Int)
