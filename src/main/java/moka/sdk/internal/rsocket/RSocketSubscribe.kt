/*
 * Turns the payloads the shared server receives for one topic into messages, deserializing on the
 * Default dispatcher. A payload whose bytes cannot be read or deserialized is logged and skipped
 * instead of ending the flow.
 */
package moka.sdk.internal.rsocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import moka.sdk.api.Deserializer
import moka.sdk.internal.Subscribe
import mu.KotlinLogging

private val logger = KotlinLogging.logger {  }

internal class RSocketSubscribe<T>(
    private val sharedRSocketServer: SharedRSocketServer,
    private val deserializer: Deserializer<T>,
    override val topic: String
) : Subscribe<T> {

    override fun invoke(): Flow<T> {
        return sharedRSocketServer.subscribeTo(topic)
            .mapNotNull { payload ->
                runCatching { withContext(Dispatchers.Default) { deserializer.deserialize(payload.sliceData().array()) } }
                    .onFailure { logger.error(it) { "failed to deserialize payload" } }
                    .getOrNull()
            }
    }

    override fun close() {

    }
}
