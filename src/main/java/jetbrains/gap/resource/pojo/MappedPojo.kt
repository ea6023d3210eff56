/*
 * Entity backed directly by a deserialized map; it is always accessible and updatable. The id is
 * read from the "id" entry and throws if that entry is absent or not a string; sourceClazz is
 * unsupported.
 */
package jetbrains.gap.resource.pojo

import java.util.LinkedHashMap
import jetbrains.gap.resource.Entity

class MappedPojo(override val map: LinkedHashMap<String, *>) : Entity(), POJO {
    override val id: String get() {
        return map["id"] as String
    }

    override val sourceClazz: Class<*>
        get() = throw UnsupportedOperationException()

    override fun isAccessible(): Boolean {
        return true
    }

    override fun canUpdate(): Boolean {
        return true
    }
}
