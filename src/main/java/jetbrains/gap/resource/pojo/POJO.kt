package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonIgnore

interface POJO {
    @get:JsonIgnore
    val sourceClazz: Class<*>

    val map: Map<String, *>
}
