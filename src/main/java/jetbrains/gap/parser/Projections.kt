/*
 * finds the projection a field names by matching its name, first match wins; null or unmatched
 * projections throw BadRequestException
 */
package jetbrains.gap.parser

import javax.ws.rs.BadRequestException
import jetbrains.gap.grammar.FieldsParser

fun FieldsParser.ProjectionsContext?.find(field: FieldsParser.FieldContext): FieldsParser.ProjectionContext {
    val name = field.projectionRef().name.text
    return this?.projection()?.firstOrNull { it.projectionRef().name.text == name }
        ?: throw BadRequestException("Unknown projection @$name in fields of ${field.name.text}")
}
