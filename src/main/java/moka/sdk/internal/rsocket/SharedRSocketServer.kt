/*
 * Runs a TCP RSocket server that pushes fire-and-forget payloads from every connection into one
 * shared flow, and lets callers subscribe to it by topic. The server is bound during construction.
 * Each incoming payload goes to all current subscribers, and each subscriber copies it and keeps
 * it only if its routing metadata matches the topic. close disposes the server.
 */
package moka.sdk.internal.rsocket

import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.SocketAcceptor
import io.rsocket.core.RSocketServer
import io.rsocket.transport.netty.server.TcpServerTransport
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.withContext
import moka.sdk.internal.rsocket.RSocketPayloads.Metadata.decodeRoutingMetadata
import moka.sdk.internal.rsocket.RSocketPayloads.check
import moka.sdk.internal.rsocket.RSocketPayloads.copy
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.publisher.Mono

private val logger = KotlinLogging.logger {  }

internal class SharedRSocketServer(port: Int, token: String) : Closeable {

  private val mutableSharedFlow: MutableSharedFlow<Payload> by lazy {
    // The flow has no replay, so a subscriber sees only payloads emitted after it starts
    // collecting. With 64 extra slots and DROP_OLDEST, emit never suspends, and a slow subscriber
    // loses its oldest pending payloads.
    MutableSharedFlow<Payload>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  }

  private val disposable: Disposable = createServer(port, token)

  fun subscribeTo(topic: String): Flow<Payload> = this.mutableSharedFlow
    // Each subscriber gets its own copy of the shared payload
    .map { payload -> withContext(Dispatchers.Default) { payload.copy() } }
    // Keep only payloads routed to the requested topic
    .filter { payload ->
      try {
        withContext(Dispatchers.Default) { payload.decodeRoutingMetadata() } == topic
      } catch (ex: Exception) {
        logger.error(ex) { "failed decode payload routing metadata" }
        // If the routing metadata cannot be decoded, the payload is skipped for this subscriber
        // and the flow keeps running.
        false
      }
    }
    .buffer()
    .cancellable()

  override fun close() {
    if (!this.disposable.isDisposed) {
      this.disposable.dispose()
    }
  }

  private fun createServer(port: Int, token: String): Disposable =
    RSocketServer.create(
      SocketAcceptor { setupPayload: ConnectionSetupPayload, _: RSocket ->
        setupPayload.check(token)
        object : RSocket {
            override fun fireAndForget(payload: Payload): Mono<Void> =
              mono { mutableSharedFlow.emit(payload) }.flatMap { Mono.empty() }
          }
          .let { rSocket: RSocket -> Mono.just(rSocket) }
      }
    )
      .bindNow(TcpServerTransport.create(port))
}
