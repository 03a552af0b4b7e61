/*
 * Wraps a schedule so that the first run happens initialDelay after currentTime. Once a previous
 * execution time exists, every later time comes from the wrapped schedule.
 */
package moka.sdk.api

import java.time.Duration
import java.time.Instant

class InitialDelaySchedule(
  private val initialDelay: Duration,
  private val schedule: Schedule,
) : Schedule {
  override fun nextExecutionTime(currentTime: Instant, previousExecutionTime: Instant?): Instant =
    if (previousExecutionTime == null) {
      currentTime.plus(initialDelay)
    } else {
      schedule.nextExecutionTime(currentTime, previousExecutionTime)
    }

  override fun toString() = "${InitialDelaySchedule::class.simpleName}($initialDelay, $schedule)"
}
