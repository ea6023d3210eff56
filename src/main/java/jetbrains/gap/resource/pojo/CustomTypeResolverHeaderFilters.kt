/*
 * Request header names that are checked in order for the custom-types flag.
 */
package jetbrains.gap.resource.pojo

internal val CUSTOM_TYPES_HEADER_NAMES = arrayOf("X-REST-API-Custom-Types", "YT-CustomTypeName")
