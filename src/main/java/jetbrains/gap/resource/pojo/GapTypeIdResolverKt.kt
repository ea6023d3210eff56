package jetbrains.gap.resource.pojo

private val isShortAndCustomNamesSystemProperty by lazy { System.getProperty("jetbrains.gap.pojo.shortClassNames") == "true" }

val customNameHeaderProvidedHolder = ThreadLocal<Boolean>()

internal fun isShortAndCustomNamesEnabled() = customNameHeaderProvidedHolder.get() ?: isShortAndCustomNamesSystemProperty
