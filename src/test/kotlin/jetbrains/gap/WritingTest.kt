/*
 * Tests the write side of the HTTP API: creating, updating, replacing and deleting entities
 * through POST, PUT and DELETE. Each test sends a request with call, checks the status and JSON
 * reply, then reads the entity back with get to confirm what was stored. Each test works on its
 * own ids (w1 to w7), so the checks in one test do not rely on entities written by another.
 */
package jetbrains.gap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WritingTest {
    /**
     * Sends the body to the project collection and asks for id, name and description in the reply.
     */
    private fun create(body: String) = call("POST", "/projects?fields=id,name,description", body)

    @Test
    fun `create stores the entity from the fields that were sent`() {
        val created = create("""{"id":"w1","name":"Delta","description":"new"}""")
        assertEquals(200, created.status)
        assertEquals("Delta", created.json["name"].asText())
        assertEquals("jetbrains.gap.example.Project", created.json["\$type"].asText())
        // The lowercase query still finds the project named Delta.
        assertEquals(listOf("w1"), ids(get("/projects?query=delta").json))
        assertEquals("new", get("/projects/w1?fields=description").json["description"].asText())
    }

    @Test
    fun `create picks the subclass named by type, by short or full name`() {
        for ((id, type) in listOf("w2" to "Archive", "w3" to "jetbrains.gap.example.ArchivedProject")) {
            // The ${'$'} expression puts a literal dollar sign into the string, so the JSON key is
            // $type and not a Kotlin template.
            val created = create("""{"id":"$id","name":"Old","${'$'}type":"$type"}""")
            assertEquals(200, created.status, created.body)
            // Both the short name Archive and the full class name resolve to the same subclass.
            assertEquals("jetbrains.gap.example.ArchivedProject", get("/projects/$id").json["\$type"].asText())
        }
    }

    @Test
    fun `a type that is not a subtype, or a value of the wrong type, is a bad request`() {
        // User is not a subtype of Project, so the request is refused with 400.
        val user = create("""{"name":"X","${'$'}type":"User"}""")
        assertEquals(400, user.status)
        assertTrue("expects Project-type values" in user.json["error_description"].asText())
        val wrong = create("""{"name":5}""")
        assertEquals(400, wrong.status)
        assertTrue(wrong.json["error_description"].asText().startsWith("Due to a type mismatch, the name property"))
        // The same mismatch message appears for a numeric field on issues under project p2.
        val votes = call("POST", "/projects/p2/issues?fields=votes", """{"summary":"x","votes":"many"}""")
        assertTrue(votes.json["error_description"].asText().startsWith("Due to a type mismatch, the votes property"))
    }

    @Test
    fun `update changes only the fields that were sent`() {
        create("""{"id":"w4","name":"Epsilon","description":"old"}""")
        // A POST to an existing id updates it. The body leaves out name, so the name stays
        // Epsilon.
        val updated = call("POST", "/projects/w4?fields=id,name,description", """{"description":"changed"}""")
        assertEquals(200, updated.status)
        assertEquals("Epsilon", updated.json["name"].asText())
        assertEquals("changed", get("/projects/w4?fields=description").json["description"].asText())
    }

    @Test
    fun `replace deletes the old entity and creates the new one`() {
        create("""{"id":"w5","name":"Zeta","description":"old"}""")
        // The body carries a new id, so w5 disappears and w6 appears. Because description was not
        // sent, it reads back as null, unlike a POST update.
        val replaced = call("PUT", "/projects/w5?fields=id,name,description", """{"id":"w6","name":"Eta"}""")
        assertEquals(200, replaced.status)
        assertEquals(404, get("/projects/w5").status)
        val created = get("/projects/w6?fields=name,description").json
        assertEquals("Eta", created["name"].asText())
        assertTrue(created["description"].isNull)
    }

    @Test
    fun `delete removes the entity`() {
        create("""{"id":"w7","name":"Theta"}""")
        assertEquals(200, call("DELETE", "/projects/w7").status)
        assertEquals(404, get("/projects/w7").status)
    }

    @Test
    fun `the singleton is read and updated`() {
        assertEquals("settings", get("/settings").json["id"].asText())
        // Only theme is sent, so notifications keeps its current value, true.
        val updated = call("POST", "/settings?fields=theme,notifications", """{"theme":"dark"}""")
        assertEquals("dark", updated.json["theme"].asText())
        assertEquals(true, get("/settings?fields=notifications").json["notifications"].asBoolean())
    }

    @Test
    fun `a read-only entity refuses update, replace and delete`() {
        // Project p4 refuses every write method, and the final read shows its name is still
        // Legacy.
        assertEquals(403, call("POST", "/projects/p4", """{"name":"New"}""").status)
        assertEquals(403, call("PUT", "/projects/p4", """{"name":"New"}""").status)
        assertEquals(403, call("DELETE", "/projects/p4").status)
        assertEquals("Legacy", get("/projects/p4?fields=name").json["name"].asText())
    }

    @Test
    fun `an empty body is refused`() {
        for ((method, path) in listOf("POST" to "/projects", "PUT" to "/projects/p1", "POST" to "/settings")) {
            // Called with no body, for both create and update paths.
            val reply = call(method, path)
            assertEquals(400, reply.status)
            assertEquals("Empty request body is not allowed for $method requests", reply.json["error_description"].asText())
        }
    }
}
