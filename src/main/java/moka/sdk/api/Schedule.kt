package moka.sdk.api

import java.time.Instant

/**
 * Called with the previous execution time, null on the first run, to get each next run time.
 */
public interface Schedule {
  /**
   * @param currentTime The current time.
   * @param previousExecutionTime The previous execution time or null if none.
   * @return The next execution time.
   */
  public fun nextExecutionTime(currentTime: Instant, previousExecutionTime: Instant?): Instant
}
