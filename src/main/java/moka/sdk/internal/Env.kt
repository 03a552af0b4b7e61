/*
 * Reads the SDK's settings from MOKA_* environment variables, looked up again on every property
 * access rather than cached.
 */
package moka.sdk.internal

internal object Env {
    val operatorName: String
        get() = System.getenv("MOKA_OPERATOR")
    val name: String
        get() = System.getenv("MOKA_NAME")
    /**
     * A missing or non-numeric variable makes this getter throw instead of falling back to a
     * default.
     */
    val appPort: Int
        get() = System.getenv("MOKA_APP_PORT").toInt()
    val username: String
        get() = System.getenv("MOKA_USERNAME")
    val password: String
        get() = System.getenv("MOKA_PASSWORD")
    val messagingPort: Int
        get() = System.getenv("MOKA_MESSAGING_PORT").toInt()
    val messagingToken: String
        get() = System.getenv("MOKA_MESSAGING_TOKEN")
}
