/*
 * Runs a repeating loop that waits until the schedule's next execution time, then emits messages
 * and hands them to the publish function. start suspends until the launched loop ends. shutdown
 * cancels that loop's job, then runs the close callback and logs any failure from it. The start
 * time of each run is stored and passed back to the schedule, so each wait depends on when the
 * last run began. start must run before shutdown, because the job is only assigned there.
 */
package moka.sdk.internal

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moka.sdk.api.MessageEmitter
import moka.sdk.api.MessagingComponent
import moka.sdk.api.Schedule

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class Publisher<T>(
    override val name: String,
    private val onClose: () -> Unit,
    private val schedule: Schedule,
    messageEmitter: MessageEmitter<out T>,
    publish: Publish<T>
) : MessagingComponent {

    /**
     * Emit failures are logged and swallowed inside this function; an exception thrown by publish
     * is not caught here.
     */
    private val function: suspend () -> Unit = asFunction(messageEmitter, publish)

    /**
     * Null until the first run begins, so the schedule is asked for the first run with no previous
     * time.
     */
    private var previousExecutionTime: Instant? = null
    private lateinit var scheduledJob: Job

    override suspend fun start() {
        coroutineScope {
            scheduledJob = launch {
                while (true) {
                    val delayMillis = nextExecution()
                    delay(delayMillis)

                    try {
                        previousExecutionTime = Instant.now()
                        logger.debug { "executing scheduled function for ${this@Publisher}" }
                        function()
                    } catch (e: CancellationException) {
                        // ignored
                    }

                    // Cancellation thrown during a run is caught above, so this check is what ends
                    // the loop after a cancel.
                    if (!isActive) {
                        return@launch
                    }
                }
            }
        }
    }

    override suspend fun shutdown() {
        try {
            // The job is lateinit, so start must have assigned it first.
            scheduledJob.cancelAndJoin()
        } catch (e: CancellationException) {
            // ignored
        }
        runCatching {
            onClose.invoke()
        }.onFailure {
            logger.error(it) { "exception occurred during close" }
        }
    }

    private suspend fun nextExecution(): Long = withContext(Dispatchers.Default) {
        val now = Instant.now()
        val nextExecution = schedule.nextExecutionTime(now, previousExecutionTime)

        // With a next time 1.5 s after now, the wait is 1500 ms; a time at or before now gives 0,
        // so an overdue run starts at once.
        when(nextExecution.isAfter(now)) {
            true -> Duration.between(now, nextExecution)
            else -> Duration.ZERO
        }.toMillis()
    }

    override fun toString(): String = name

    companion object {
        private fun <T> asFunction(
            messageEmitter: MessageEmitter<out T>,
            publish: Publish<T>
        ): suspend () -> Unit {
            return {
                runCatching {
                    messageEmitter.emit()
                }.onSuccess {
                    logger.debug { "publishing messages ${it.joinToString()}" }
                    publish(it)
                }.onFailure {
                    logger.error(it) { "$this failed to emit messages" }
                }
            }
        }
    }
}
