/*
 * Runs a message subscription as a start/stop component. start collects the flow from subscribe,
 * hands each message to messageHandler and stores the collecting job in processing, and shutdown
 * cancels that job and then calls onClose. The running flag lets only one start or shutdown act
 * per state change.
 */
package moka.sdk.internal

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import moka.sdk.api.MessageHandler
import moka.sdk.api.MessagingComponent
import mu.KotlinLogging

private val logger = KotlinLogging.logger {  }

class Subscriber<T> internal constructor(
    override val name: String,
    private val onClose: () -> Unit,
    internal val messageHandler: MessageHandler<in T>,
    internal val subscribe: Subscribe<T>
) : MessagingComponent {

    override suspend fun start() {
        if (!running.compareAndSet(0, 1)) {
            logger.warn { "attempt to start $this which is currently running" }
            return
        }
        logger.debug { "starting $this" }
        // coroutineScope suspends until the launched collection finishes, so start returns only
        // after the flow ends or the job is cancelled.
        coroutineScope {
            processing.compareAndSet(null, subscribe().onEach {
                messageHandler.handle(message = it)
            }.launchIn(this))
            // A shutdown that ran before the job was stored found nothing to cancel.
            if (running.value == 0) processing.getAndSet(null)?.cancel()
            logger.debug { "launched processing coroutine for $this" }
        }
    }

    override suspend fun shutdown() {
        if (!running.compareAndSet(1, 0)) {
            logger.warn { "attempted to shutdown $this but it is not currently running" }
            return
        }
        logger.debug { "closing $this" }
        try {
            processing.getAndSet(null)?.run {
                // Throws if the job is no longer active, so the catch below logs a warning instead
                // of cancelling.
                ensureActive()
                cancel()
            }
        } catch (t: Throwable) {
            logger.warn(t) { "exception occurred while closing message receiver" }
        }
        // onClose runs even when cancelling failed, and its exceptions are logged, not rethrown.
        runCatching { onClose() }.onFailure {
            logger.error(it) { "exception occurred during close" }
        }
        logger.debug { "$this closed" }
    }

    override fun toString(): String {
        return name
    }

    /**
     * 0 means stopped and 1 means running.
     */
    private val running = atomic(0)

    internal val processing = atomic<Job?>(null)
}
