/*
 * Sends each message to every subscriber host resolved for a topic. Messages are serialized on the
 * Default dispatcher into routed payloads, and those that fail are logged and dropped. Each
 * payload goes fire-and-forget to each host over a connection cached per hostname. That connection
 * is opened on first use with the auth setup payload and disposed by close.
 */
package moka.sdk.internal.rsocket

import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.retry
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketConnector
import io.rsocket.transport.netty.client.TcpClientTransport
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.withContext
import moka.sdk.api.Serializer
import moka.sdk.internal.Publish
import moka.sdk.internal.rsocket.RSocketPayloads.copy
import mu.KotlinLogging

private val logger = KotlinLogging.logger {  }

internal class RSocketPublish<T>(
  private val hostnameResolver: HostnameResolver,
  private val serializer: Serializer<in T>,
  private val topic: String,
  private val port: Int,
  private val token: String
) : Publish<T> {

  /**
   * ConcurrentHashMap's computeIfAbsent opens at most one connection per hostname, which later
   * messages reuse.
   */
  private val rSockets: MutableMap<String, RSocket> = ConcurrentHashMap()

  override suspend operator fun invoke(messages: Iterable<T>) {
    messages.asFlow().buffer().toPayloads().collect { payload ->
      // Retry every minute while no subscribers are resolved for the topic
      val hostnames = retry(constantDelay(Duration.ofMinutes(1).toMillis())) {
        // An empty list makes takeIf return null, so the !! throws and retry waits a minute before
        // resolving again.
        hostnameResolver.resolve(topic).takeIf { hostnames ->
          if (hostnames.isEmpty()) logger.warn { "unable to publish to topic $topic because no subscribers were found" }
          hostnames.isNotEmpty()
        }!!
      }

      // Each host gets its own copy of the payload, and the sends are awaited one by one, so the
      // next message goes out only after every host's send has completed.
      hostnames.map { hostname -> rSockets.computeIfAbsent(hostname) { newRSocket(hostname) } }
        .map { rSocket ->
          rSocket.fireAndForget(payload.copy())
        }.onEach { publish ->
          publish.awaitSingleOrNull()
        }
    }
  }

  override fun close() {
    rSockets.values.forEach { rSocket ->
      if ( ! rSocket.isDisposed ) rSocket.dispose()
    }
  }

  /**
   * Blocks the calling thread until the connection is set up, and throws if connect completes
   * without an RSocket.
   */
  private fun newRSocket(hostname: String): RSocket {
    return RSocketConnector.create()
      .keepAlive(Duration.ofSeconds(30), Duration.ofMinutes(5))
      // Initialize setup payload with auth token
      .setupPayload(RSocketPayloads.createSetupPayload(token))
      .connect(TcpClientTransport.create(hostname, port))
      .block() ?: error("failed to initialize rSocket client to ${hostname}")
  }

  private fun Flow<T>.toPayloads(): Flow<Payload> {
    // Only serializer failures are logged; a failure in createPayload also yields null, and
    // mapNotNull then drops the message.
    suspend fun asPayload(message: T): Payload? {
      return withContext(Dispatchers.Default) {
        runCatching { serializer.serialize(message) }
          .onFailure { exception -> logger.error(exception) { "failed to serialize $message with $serializer" } }
          .mapCatching { bytes -> RSocketPayloads.createPayload(bytes, topic) }
          .getOrNull()
      }
    }

    return mapNotNull { message -> asPayload(message) }
  }
}
