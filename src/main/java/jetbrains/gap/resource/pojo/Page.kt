/*
 * Holds paging values: an optional skip and a required top.
 */
package jetbrains.gap.resource.pojo

data class Page(val skip: Int?, val top: Int)
