/*
 * Checks delegate and proxy behaviour directly, without a server. Draft is the test entity: title
 * is lazy, body is required with an initializer and renamed to "text", and tags is an array getter
 * that returns null. adaptMap builds an instance from a map, as for a request body. The tests
 * expect the renamed delegate to still give its initializer value, a value set on an adapted
 * object to be read back, an array getter to give null, and an interface proxy with an absent
 * property to throw GapNullPropertyException naming that interface.
 */
package jetbrains.gap

import jetbrains.gap.example.ExampleEntity
import jetbrains.gap.resource.metadata.lazyDelegate
import jetbrains.gap.resource.metadata.string_required
import jetbrains.gap.resource.pojo.GapNullPropertyException
import jetbrains.gap.resource.pojo.adaptMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test

open class Draft(override var id: String = "d1") : ExampleEntity() {
    var title: String by lazyDelegate { "untitled" }
    var body: String by string_required { "empty" }.by("text")
    open val tags: Array<String>? get() = null
}

interface Named {
    val name: String
}

class DelegatesAndProxiesTest {
    @Test
    fun `a renamed delegate keeps its initializer, a lazy value set on a request body is kept`() {
        assertEquals("empty", Draft().body)
        val sent = adaptMap(linkedMapOf<String, Any?>("id" to "d2"), Draft::class.java)
        sent.title = "set"
        assertEquals("set", sent.title)
    }

    @Test
    fun `proxies are made for array getters and for interfaces, which they name`() {
        assertNull(adaptMap(linkedMapOf<String, Any?>("id" to "d3"), Draft::class.java).tags)
        // The map has no "name" entry, so reading name on the Named proxy throws.
        val missing = assertThrows<GapNullPropertyException> { adaptMap(linkedMapOf<String, Any?>(), Named::class.java).name }
        assertEquals(Named::class.java, missing.clazz)
    }
}
