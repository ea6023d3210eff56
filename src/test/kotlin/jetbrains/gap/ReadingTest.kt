/*
 * Integration tests for reading. They cover listing with $skip, $top and query, reading one
 * entity, choosing fields (nested, dotted, through projections, and with paging inside a
 * sub-collection), leaving out hidden children, rejecting malformed fields, and naming types by
 * header. Most tests use the in-JVM example, whose store the other test classes also change. The
 * companion runs a second process with short class names and a default top of 2 for the last test,
 * and closes it after all tests.
 */
package jetbrains.gap

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReadingTest {
    @Test
    fun `a collection is listed with skip, top and query, without inaccessible entities`() {
        // take(3) is used because projects added by other test classes follow the seeded ones.
        val all = get("/projects?\$top=-1")
        assertEquals(200, all.status)
        assertEquals(listOf("p1", "p2", "p4"), ids(all.json).take(3))
        assertFalse("p3" in ids(all.json))
        // p3 is hidden, so skipping one and taking one gives p2.
        assertEquals(listOf("p2"), ids(get("/projects?\$skip=1&\$top=1").json))
        assertEquals(listOf("p1"), ids(get("/projects?query=alp").json))
    }

    @Test
    fun `one entity is read, an unknown or inaccessible one is not found`() {
        assertEquals("p1", get("/projects/p1").json["id"].asText())
        // A hidden project and an unknown id give the same 404 and the same message.
        for (id in listOf("p3", "nope")) {
            val reply = get("/projects/$id")
            assertEquals(404, reply.status)
            assertEquals("Entity with id $id not found", reply.json["error_description"].asText())
        }
    }

    @Test
    fun `without fields only id and type are written`() {
        val project = get("/projects/p1").json
        assertEquals(listOf("id", "\$type"), project.fieldNames().asSequence().toList())
        assertEquals(setOf("id", "\$type"), get("/projects").json.flatMap { it.fieldNames().asSequence().toList() }.toSet())
    }

    @Test
    fun `fields nest, also inside lists`() {
        val project = get("/projects/p1?fields=id,name,lead(login,name)").json
        assertEquals("Alpha", project["name"].asText())
        assertEquals("alice", project["lead"]["login"].asText())
        assertFalse(project["lead"].has("id"))
        // p1's lead is alice and p2's is bob.
        assertEquals(listOf("alice", "bob"), get("/projects?fields=lead(login)").json.take(2).map { it["lead"]["login"].asText() })
        assertEquals("alice", get("/projects/p1?fields=lead.login").json["lead"]["login"].asText())
    }

    @Test
    fun `a sub-collection is paged`() {
        // The visible issues are i1, i2 and i3; skipping 1 and taking 2 leaves i2 and i3.
        val issues = get("/projects/p1?fields=issues(\$skip:1,\$top:2)(id,summary)").json["issues"]
        assertEquals(listOf("i2", "i3"), ids(issues))
        assertEquals("Slow search", issues[0]["summary"].asText())
    }

    @Test
    fun `a projection applies to each field that names it`() {
        val project = get("/projects/p1?fields=lead(@u),members(@u);@u:id,login").json
        assertEquals("alice", project["lead"]["login"].asText())
        assertEquals(listOf("u1", "u2"), ids(project["members"]))
        assertFalse(project["members"][0].has("name"))
    }

    @Test
    fun `children hidden by the security filter or a delegate filter are left out`() {
        // issues leaves out the confidential i4, and topIssues also leaves out i3, which has 0
        // votes.
        val project = get("/projects/p1?fields=issues(id),topIssues(id)").json
        assertEquals(listOf("i1", "i2", "i3"), ids(project["issues"]))
        assertEquals(listOf("i1", "i2"), ids(project["topIssues"]))
    }

    @Test
    fun `a malformed fields value is an error`() {
        for (path in listOf("/projects/p1?fields=lead((", "/projects/p1?fields=lead(@u)", "/projects/p1?fields=id,,name", "/projects?fields=lead((")) {
            val reply = get(path)
            assertEquals(400, reply.status, path)
            // The reply body is an error, not the entity.
            assertFalse(reply.json.has("id"))
        }
    }

    @Test
    fun `custom type names by header, reset on the next request`() {
        // Without a header the full class name is written; X-REST-API-Custom-Types gives the
        // @CustomTypeId name "Archive", and YT-CustomTypeName gives the short name "Project".
        assertEquals("jetbrains.gap.example.Project", get("/projects/p1").json["\$type"].asText())
        val custom = get("/projects/p4?fields=id,lead(id)", "X-REST-API-Custom-Types", "true").json
        assertEquals("Archive", custom["\$type"].asText())
        assertEquals("Project", get("/projects/p1", "YT-CustomTypeName", "true").json["\$type"].asText())
        // a response without a body must not leave the header's value behind either
        repeat(4) {
            // The ids typed0 to typed3 are created here and then deleted with the header set.
            call("POST", "/projects", """{"id":"typed$it","name":"Typed"}""")
            assertEquals(200, call("DELETE", "/projects/typed$it", null, "X-REST-API-Custom-Types", "true").status)
        }
        // Without the header p4 is written again with its full class name, every time.
        repeat(4) { assertEquals("jetbrains.gap.example.ArchivedProject", get("/projects/p4").json["\$type"].asText()) }
    }

    companion object {
        /**
         * A separate JVM with its own seeded store, so the projects other tests add do not appear
         * in it.
         */
        private val started = ExampleProcess("-Djetbrains.gap.pojo.shortClassNames=true", "-Djetbrains.gap.resource.defaultTop=2")

        @JvmStatic
        @AfterAll
        fun stop() = started.close()
    }

    @Test
    fun `the default top and short type names are settings`() {
        // With defaultTop=2 a plain listing gives p1 and p2, $top=-1 gives all three visible
        // projects, and $top=0 gives none.
        val projects = get("/projects", base = started.base).json
        assertEquals(listOf("p1", "p2"), ids(projects))
        assertEquals("Project", projects[0]["\$type"].asText())
        assertEquals(listOf("p1", "p2", "p4"), ids(get("/projects?\$top=-1", base = started.base).json))
        assertTrue(get("/projects?\$top=0", base = started.base).json.isEmpty)
    }
}
