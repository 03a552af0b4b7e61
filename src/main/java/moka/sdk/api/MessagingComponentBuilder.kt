/*
 * Base for DSL builders of messaging components: subclasses collect name, close block and their
 * own settings, then build() assembles the component. The companion lazily creates a single
 * hostname resolver and a single RSocket server shared by all builders, each registered on first
 * access to be closed from a JVM shutdown hook.
 */
package moka.sdk.api

import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.properties.Delegates.notNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import moka.sdk.internal.Env
import moka.sdk.internal.http.httpClient
import moka.sdk.internal.rsocket.HostnameResolver
import moka.sdk.internal.rsocket.HostnameResolverImpl
import moka.sdk.internal.rsocket.SharedRSocketServer
import mu.KLogger
import mu.KotlinLogging

@MokaDsl
public abstract class MessagingComponentBuilder {
  public var name: String by notNull()

  public val logger: KLogger by lazy {
    // Reading name before it is set throws, so the logger falls back to Env.name; being lazy,
    // whatever name holds at first access is kept afterwards.
    KotlinLogging.logger(runCatching { name }.getOrElse { Env.name })
  }

  protected var close: () -> Unit = {}

  public fun onClose(block: () -> Unit) {
    // Replaces any earlier block instead of chaining to it.
    close = block
  }

  /**
   * Builds the configured messaging component.
   *
   * @throws IllegalStateException if required properties were not set before calling
   */
  internal abstract fun build(): MessagingComponent

  /**
   * Builds a new lambda that runs the receiver first and then closes closeable, so close + publish
   * runs the user's block before closing the publisher.
   */
  protected operator fun (() -> Unit).plus(closeable: AutoCloseable) = {
    this()
    closeable.close()
  }

  public companion object {
    internal val sharedHostnameResolver: HostnameResolver by lazy {
      HostnameResolverImpl(
        httpClient(Env.username, Env.password)
      ).apply { closeOnShutdown() }
    }

    internal val sharedRSocketServer: SharedRSocketServer by lazy {
      SharedRSocketServer(Env.messagingPort, Env.messagingToken).apply { closeOnShutdown() }
    }

    // closes the receiver from a shutdown hook, waiting at most five seconds
    private fun Closeable.closeOnShutdown() {
      // The thread is created unstarted, because the runtime itself starts hook threads at
      // shutdown.
      Runtime.getRuntime().addShutdownHook(
        thread(start = false) {
          // Anything thrown while closing is discarded, so one failing close does not surface
          // during shutdown.
          runCatching {
            runBlocking {
              withTimeout(Duration.ofSeconds(5).toMillis()) {
                close()
              }
            }
          }
        }
      )
    }
  }
}
