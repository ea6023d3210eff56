/*
 * Stores written JSON text under a key pair in a plain HashMap; putting an existing key overwrites
 * it.
 */
package jetbrains.gap.resource.pojo

import java.util.HashMap

class GapRequestJsonCache {
    private val cache: MutableMap<Pair<String, Any>, String> = HashMap()

    fun get(id: Pair<String, Any>): String? {
        return cache.get(id)
    }

    fun put(id: Pair<String, Any>, written: String) {
        cache.put(id, written)
    }
}
