/*
 * Unchecked exception thrown when response serialization exceeds its time limit.
 */
package jetbrains.gap.resource.pojo

class ResponseSerializationTimedOut : RuntimeException()
