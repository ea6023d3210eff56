/*
 * Integration tests of serialization features: the custom serialization timeout on the users
 * export, logging of long sub-collections and of large duplicated objects, the per-request JSON
 * cache, an entity's own security context, and ApiError bodies. Two extra processes are started
 * once for the class: monitored, with low logging thresholds, and cached, with the serializer
 * cache on; both are closed after all tests. The other tests use the in-JVM example.
 */
package jetbrains.gap

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerializationFeaturesTest {
    companion object {
        /**
         * A threshold of 1 makes p1's two members count as long, and the duplicated-object
         * thresholds make any object written more than once with more than 2 fields reported.
         */
        private val monitored = ExampleProcess("-Djetbrains.gap.serialization.subcollection.threshold=1",
            "-Djetbrains.gap.serialization.duplicated_objects.fields_threshold=2", "-Djetbrains.gap.serialization.duplicated_objects.objects_threshold=1")
        private val cached = ExampleProcess("-Djetbrains.gap.serialization.serializerCache=true")

        @JvmStatic
        @AfterAll
        fun stop() {
            monitored.close()
            cached.close()
        }
    }

    @Test
    fun `a response slower than its custom timeout ends with ResponseSerializationTimedOut`() {
        // Without count the export writes 300 users, taking at least 300 ms, and the test expects
        // this to end as a 500 naming ResponseSerializationTimedOut.
        val slow = get("/users/export?fields=id,login")
        assertEquals(500, slow.status)
        assertTrue("ResponseSerializationTimedOut" in slow.body, slow.body)
        get("/users/export?count=5&fields=id,login")
        val quick = get("/users/export?count=5&fields=id,login")
        // With three users the five entries wrap around.
        assertEquals(listOf("u1", "u2", "u3", "u1", "u2"), ids(quick.json))
    }

    @Test
    fun `a long sub-collection is logged with its request`() {
        get("/projects/p1?fields=members(id)", base = monitored.base)
        assertTrue("Long subCollection [2] detected for property members jetbrains.gap.example.Project request: " +
            "${monitored.base}/projects/p1?fields=members(id)" in monitored.output.replace("localhost", "127.0.0.1"), monitored.output)
    }

    @Test
    fun `objects rendered many times with many fields are logged`() {
        get("/users/export?count=6&fields=id,login,name", base = monitored.base)
        // Six entries over three users write each user twice, with three fields each.
        assertTrue("INFO jetbrains.gap.BigDuplicatedObject - 2 same objects of type User with more than 2 fields rendered. " +
            "Request: ${monitored.base}/users/export?count=6&fields=id,login,name" in monitored.output.replace("localhost", "127.0.0.1"), monitored.output)
    }

    @Test
    fun `the per-request JSON cache writes the same body`() {
        val path = "/projects/p1?fields=lead(login),members(id,manager(login,name))"
        // With the cache on, the body must match the in-JVM body character for character.
        assertEquals(get(path).body, get(path, base = cached.base).body)
        // Members alice and bob both have alice as manager, since alice's manager is herself.
        assertEquals(listOf("alice", "alice"), get(path, base = cached.base).json["members"].map { it["manager"]["login"].asText() })
        // Adds a project whose id, u1, is also a user's id; the last of u1's projects must still
        // be written as a Project.
        call("POST", "/projects", """{"id":"u1","name":"Namesake"}""", base = cached.base)
        val projects = get("/users/u1?fields=manager,projects", base = cached.base).json["projects"]
        assertEquals("jetbrains.gap.example.Project", projects.last()["\$type"].asText())
    }

    @Test
    fun `an entity's security context shows values its context may access`() {
        // Alice is a member of p3, so her context lets her projects include it; bob is not a
        // member, so his do not.
        assertEquals(listOf("p1", "p2", "p3", "p4"), ids(get("/users/u1?fields=projects(id)").json["projects"]).take(4))
        assertTrue("p3" !in ids(get("/users/u2?fields=projects(id)").json["projects"]))
    }

    @Test
    fun `an ApiError is written whole, with the field of a FieldException`() {
        // ${'$'} writes a literal $type in the raw string, and the unknown type Nope must give 400
        // with error_field "unknown".
        val reply = call("POST", "/projects?fields=id", """{"name":"X","${'$'}type":"Nope"}""")
        assertEquals(400, reply.status)
        assertEquals("unknown", reply.json["error_field"].asText())
        assertEquals("Cannot interpret value as jetbrains.gap.example.Project", reply.json["error"].asText())
    }
}
