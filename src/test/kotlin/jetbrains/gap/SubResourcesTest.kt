/*
 * Integration tests of sub-resources against the in-JVM example, each on its own project made by
 * project(). They cover a child entity collection (issues), a single child (readme), a link and a
 * link collection (lead and members), a read-only paged list with nested sub-resources
 * (topIssues), an editable value (settings), a map walked by key (team), a caching value (key),
 * read-only factories on var properties, an any-getter entry and an unknown path.
 */
package jetbrains.gap

import jetbrains.gap.example.Issue
import jetbrains.gap.example.Project
import jetbrains.gap.example.Store
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.CollectionValueResourceFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SubResourcesTest {
    /**
     * Creates a project through POST with its name set to the id in upper case ("s7" becomes "S7")
     * and returns the project's path.
     */
    private fun project(id: String): String {
        assertEquals(200, call("POST", "/projects", """{"id":"$id","name":"${id.uppercase()}"}""").status)
        return "/projects/$id"
    }

    @Test
    fun `child entities are listed, created, replaced and edited one by one`() {
        val issues = project("s1") + "/issues"
        val created = call("POST", "$issues?fields=id,votes", """{"id":"a","summary":"A","votes":3}""")
        assertEquals(3, created.json["votes"].asInt())
        call("POST", issues, """{"id":"b","summary":"B"}""")
        assertEquals(listOf("a", "b"), ids(get(issues).json))

        // A PUT of a list replaces the whole collection: the existing a keeps its summary A, c is
        // created, and b is dropped.
        val replaced = call("PUT", "$issues?fields=id,summary", """[{"id":"a","summary":"ignored"},{"id":"c","summary":"C"}]""")
        assertEquals(listOf("a", "c"), ids(replaced.json))
        assertEquals("A", replaced.json[0]["summary"].asText())

        assertEquals("C", get("$issues/c?fields=summary").json["summary"].asText())
        // A POST on one element updates only the fields sent.
        assertEquals(7, call("POST", "$issues/c?fields=votes", """{"votes":7}""").json["votes"].asInt())
        // A PUT on one element replaces it, here with d, and DELETE then removes a, leaving only
        // d.
        assertEquals(200, call("PUT", "$issues/c", """{"id":"d","summary":"D"}""").status)
        assertEquals(200, call("DELETE", "$issues/a").status)
        assertEquals(listOf("d"), ids(get(issues).json))
        assertEquals(404, get("$issues/a").status)
    }

    @Test
    fun `hidden children are left out of a child list`() {
        assertEquals(listOf("i1", "i2", "i3"), ids(get("/projects/p1/issues").json))
        assertEquals(404, get("/projects/p1/issues/i4").status)
    }

    @Test
    fun `a single child is created, read, updated, replaced and deleted`() {
        val readme = project("s2") + "/readme"
        // A new project has no readme, so reading it gives 404 until a PUT creates one.
        assertEquals(404, get(readme).status)
        val first = call("PUT", "$readme?fields=id,text", """{"text":"one"}""").json["id"].asText()
        assertEquals("two", call("POST", "$readme?fields=text", """{"text":"two"}""").json["text"].asText())
        val replaced = call("PUT", "$readme?fields=id,text", """{"text":"three"}""").json
        // A PUT on an existing readme replaces it, and the new readme takes a new id from
        // Store.newId.
        assertNotEquals(first, replaced["id"].asText())
        assertEquals("three", get("$readme?fields=text").json["text"].asText())
        assertEquals(200, call("DELETE", readme).status)
        assertEquals(404, get(readme).status)
    }

    @Test
    fun `a link is set to an existing entity and unset`() {
        val lead = project("s3") + "/lead"
        // A body holding only an id resolves to the stored user, so the reply shows bob's login;
        // an unknown id gives 400.
        assertEquals("bob", call("PUT", "$lead?fields=login", """{"id":"u2"}""").json["login"].asText())
        assertEquals("u2", get(lead).json["id"].asText())
        assertEquals(400, call("PUT", lead, """{"id":"u99"}""").status)
        // Deleting the link clears only the lead; user u2 still exists.
        assertEquals(200, call("DELETE", lead).status)
        assertTrue(get("/projects/s3?fields=lead").json["lead"].isNull)
        assertEquals("bob", get("/users/u2?fields=login").json["login"].asText())
    }

    @Test
    fun `a link collection adds, replaces and removes existing entities`() {
        val members = project("s4") + "/members"
        assertEquals("carol", call("POST", "$members?fields=login", """{"id":"u3"}""").json["login"].asText())
        // A PUT replaces the links with u1 and u2, dropping carol, and deleting u1's link leaves
        // the user itself in place.
        assertEquals(listOf("u1", "u2"), ids(call("PUT", members, """[{"id":"u1"},{"id":"u2"}]""").json))
        assertEquals(200, call("DELETE", "$members/u1").status)
        assertEquals(listOf("u2"), ids(get(members).json))
        assertEquals(200, get("/users/u1").status)
    }

    @Test
    fun `an unknown id for a link is a bad request and changes nothing`() {
        val members = project("s5") + "/members"
        call("POST", members, """{"id":"u1"}""")
        assertEquals(400, call("POST", members, """{"id":"u99"}""").status)
        // One unknown id fails the whole PUT, so the members stay u1 only.
        assertEquals(400, call("PUT", members, """[{"id":"u2"},{"id":"u99"}]""").status)
        assertEquals(listOf("u1"), ids(get(members).json))
    }

    @Test
    fun `a read-only list is paged and its elements have their own sub-resources`() {
        // topIssues is i1 then i2 by votes, so skipping one and taking one gives i2.
        assertEquals(listOf("i2"), ids(get("/projects/p1/topIssues?\$skip=1&\$top=1").json))
        assertEquals("i1", get("/projects/p1/topIssues/i1").json["id"].asText())
        assertEquals(listOf("c1", "c2"), ids(get("/projects/p1/topIssues/i1/comments").json))
        assertEquals("Fixed?", get("/projects/p1/topIssues/i1/comments/c2?fields=text").json["text"].asText())
        // Built directly on p1's issues, without HTTP, the factory's sequence must still leave the
        // confidential i4 out.
        val issues = CollectionValueResourceFactory<Project, Issue>()
            .getSubResourceForEntity(Store.projects.first { it.id == "p1" }, Project::issues, childSecurityFilter()) as SequenceGetter<Issue>
        assertTrue("i4" !in issues.get(null, null, -1).map { it.id })
    }

    @Test
    fun `an editable value is read and updated, a map is walked by its keys`() {
        val settings = project("s6") + "/settings"
        // The theme is set on s6's own Settings, not on Store.settings.
        assertEquals("green", call("POST", "$settings?fields=theme", """{"theme":"green"}""").json["theme"].asText())
        assertEquals("green", get("$settings?fields=theme").json["theme"].asText())
        // team/lead is alice, and team/members is keyed by login, so bob is found and an unknown
        // login is 404.
        assertEquals("u1", get("/projects/p1/team/lead").json["id"].asText())
        assertEquals("u2", get("/projects/p1/team/members/bob").json["id"].asText())
        assertEquals(404, get("/projects/p1/team/members/nobody").status)
    }

    @Test
    fun `a caching value is computed once`() {
        val project = project("s7")
        // The key comes from the name "S7" when first read and stays "S7" after the rename.
        assertEquals("S7", get("$project?fields=key").json["key"].asText())
        call("POST", project, """{"name":"renamed"}""")
        assertEquals("S7", get("$project?fields=key").json["key"].asText())
    }

    @Test
    fun `read-only factories on var delegates, an any-getter entry and an unknown path`() {
        // u2's manager is alice, u1's reports are bob alone, and Sponsor is the any-getter entry
        // holding carol.
        assertEquals("u1", get("/users/u2/manager").json["id"].asText())
        assertEquals(listOf("u2"), ids(get("/users/u1/reports").json))
        assertEquals("carol", get("/projects/p1/Sponsor?fields=login").json["login"].asText())
        val unknown = get("/projects/p1/nothing")
        assertEquals(404, unknown.status)
        assertEquals("No subresource for path nothing", unknown.json["error_description"].asText())
    }
}
