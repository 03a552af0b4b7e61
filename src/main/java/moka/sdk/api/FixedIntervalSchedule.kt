/*
 * Schedule that fires at a fixed interval, counted from the previous run.
 */
package moka.sdk.api

import java.time.Duration
import java.time.Instant

@Suppress("unused")
class FixedIntervalSchedule(private val interval: Duration) : Schedule {

    /**
     * With a five-minute interval and a previous run at 10:00, this gives 10:05 whatever the
     * current time is; the current time counts only when there is no previous run.
     */
    override fun nextExecutionTime(currentTime: Instant, previousExecutionTime: Instant?): Instant {
        return (previousExecutionTime ?: currentTime).plus(interval)
    }

    override fun toString() = "${FixedIntervalSchedule::class.simpleName}($interval)"
}
