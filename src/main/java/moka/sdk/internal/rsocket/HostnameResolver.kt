/*
 * Declares a closeable service that maps a topic to hostnames.
 */
package moka.sdk.internal.rsocket

import java.io.Closeable

internal interface HostnameResolver : Closeable {
    suspend fun resolve(topic: String): Set<String>
}
