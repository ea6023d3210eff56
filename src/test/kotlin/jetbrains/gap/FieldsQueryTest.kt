/*
 * Tests FieldsQuery.parse and the parse tree it returns: comma lists, nested parentheses, dot
 * paths, named projections after ';', and $skip/$top arguments on a sub-field. Malformed input,
 * and a projection reference with no definition, must raise BadRequestException; the first at
 * parse time, the second only when find resolves the reference.
 */
package jetbrains.gap

import javax.ws.rs.BadRequestException
import jetbrains.gap.fields.query.FieldsQuery
import jetbrains.gap.fields.query.getSkip
import jetbrains.gap.fields.query.getTop
import jetbrains.gap.grammar.FieldsParser
import jetbrains.gap.parser.find
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FieldsQueryTest {
    /**
     * Lists the names of a fields list's top-level entries in order, so the repeated "project"
     * appears twice.
     */
    private fun names(fields: FieldsParser.FieldsContext) = fields.f.map { it.name.text }

    @Test
    fun `nested fields and dot paths`() {
        // A dot path parses as a field whose nested field chain continues the path (project, then
        // lead, then login), not as a parenthesised list.
        val tree = FieldsQuery.parse("id,\$type,project(id,name),project.lead.login").tree
        assertEquals(listOf("id", "\$type", "project", "project"), names(tree.fields()))
        assertEquals(listOf("id", "name"), names(tree.fields().f[2].fields()))
        val path = tree.fields().f[3].field()
        assertEquals("lead", path.name.text)
        assertEquals("login", path.field().name.text)
        assertNull(tree.projections())
    }

    @Test
    fun `a projection is found by its name`() {
        // After ';', @u and @p each define a field list, and find returns the list that a field's
        // reference names.
        val tree = FieldsQuery.parse("reporter(@u),assignee(@p);@u:id,login;@p:name").tree
        assertEquals(listOf("id", "login"), names(tree.projections().find(tree.fields().f[0]).fields()))
        assertEquals(listOf("name"), names(tree.projections().find(tree.fields().f[1]).fields()))
    }

    @Test
    fun `paging values of a sub-collection`() {
        // A negative $top such as -1 parses, and an argument that is absent reads back as null.
        val fields = FieldsQuery.parse("comments(\$skip:1,\$top:2)(id,text),votes(\$top:-1),id").tree.fields().f
        assertEquals(1, fields[0].getSkip())
        assertEquals(2, fields[0].getTop())
        assertEquals(listOf("id", "text"), names(fields[0].fields()))
        assertEquals(-1, fields[1].getTop())
        assertNull(fields[1].getSkip())
        assertNull(fields[2].getTop())
    }

    @Test
    fun `a malformed query or an unknown projection is a bad request`() {
        // Each query is passed as the assertion message, so a failure names the string that
        // parsed.
        for (query in listOf("", "id,", "lead((", "id name", "a(b", "a.(b)", "a;@u", "a(\$skip:x)")) {
            assertThrows(BadRequestException::class.java, { FieldsQuery.parse(query) }, query)
        }
        // These parse, but @u has no definition, so the error comes only from find.
        for (query in listOf("lead(@u)", "lead(@u);@p:id")) {
            val tree = FieldsQuery.parse(query).tree
            assertThrows(BadRequestException::class.java, { tree.projections().find(tree.fields().f[0]) }, query)
        }
    }
}
