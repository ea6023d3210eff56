/*
 * parses a fields query string with the generated lexer and parser into a FieldsQuery that holds
 * the parse tree, and gives field nodes accessors for their paging parameters; both lexer and
 * parser share one listener that turns any syntax error into BadRequestException
 */
package jetbrains.gap.fields.query

import javax.ws.rs.BadRequestException
import jetbrains.gap.grammar.FieldsLexer
import jetbrains.gap.grammar.FieldsParser
import org.antlr.v4.runtime.BaseErrorListener
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Recognizer

class FieldsQuery private constructor(val tree: FieldsParser.FieldsQueryContext) {
    companion object {
        fun parse(query: String): FieldsQuery {
            // a malformed query is refused as a whole, never parsed into a partial result
            val errors = object : BaseErrorListener() {
                override fun syntaxError(recognizer: Recognizer<*, *>?, offendingSymbol: Any?, line: Int, charPositionInLine: Int, msg: String?, e: RecognitionException?) {
                    throw BadRequestException("Malformed fields query '$query' at position $charPositionInLine: $msg")
                }
            }
            // the default listeners are removed so that errors are thrown rather than only
            // reported
            val lexer = FieldsLexer(CharStreams.fromString(query)).apply { removeErrorListeners(); addErrorListener(errors) }
            val parser = FieldsParser(CommonTokenStream(lexer)).apply { removeErrorListeners(); addErrorListener(errors) }
            return FieldsQuery(parser.fieldsQuery())
        }
    }
}

fun FieldsParser.FieldContext.getSkip(): Int? = param("\$skip")

fun FieldsParser.FieldContext.getTop(): Int? = param("\$top")

/**
 * returns null without a page or a matching key; a repeated key keeps its last value, so $top=5
 * then $top=10 gives 10
 */
private fun FieldsParser.FieldContext.param(key: String): Int? =
    page()?.param()?.lastOrNull { it.key.text == key }?.value?.text?.toInt()
