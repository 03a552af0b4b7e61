/*
 * Read-only lookup of typed settings by path, where a null result stands for a missing value.
 */
package moka.sdk.api

interface Config {
    fun getStringOrNull(path: String): String?
    fun getStringListOrNull(path: String): List<String>?
    fun getBooleanOrNull(path: String): Boolean?
    fun getIntOrNull(path: String): Int?
    fun getLongOrNull(path: String): Long?

    companion object {
        // Returns ConfigImpl itself rather than constructing a new Config.
        internal fun initialize(): Config {
            return ConfigImpl
        }
    }
}
