/*
 * Pairs an entity type name with a mutable rendering count.
 */
package jetbrains.gap.resource.monitoring

data class CounterWithType(val type: String, var count: Int = 0)
