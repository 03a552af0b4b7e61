/*
 * Loads the configuration once, when the object is first used, and turns each typed lookup into
 * one that returns null for an absent path instead of throwing.
 */
package moka.sdk.api

import com.typesafe.config.ConfigFactory

/**
 * Reads application.conf from the classpath, overridden by system properties.
 */
internal object ConfigImpl : Config {
    private val config = ConfigFactory.load()

    /**
     * Typesafe Config's hasPath is false for a path set to null, so that also yields null; a
     * present value of the wrong type still throws from the getter.
     */
    private fun <T> getOrNull(path: String, get: (String) -> T): T? = if (config.hasPath(path)) get(path) else null

    override fun getStringOrNull(path: String) = getOrNull(path, config::getString)
    override fun getStringListOrNull(path: String): List<String>? = getOrNull(path, config::getStringList)
    override fun getBooleanOrNull(path: String) = getOrNull(path, config::getBoolean)
    override fun getIntOrNull(path: String) = getOrNull(path, config::getInt)
    override fun getLongOrNull(path: String) = getOrNull(path, config::getLong)
}
