/*
 * Suspends until a wall-clock instant passes by polling the clock every second, so it may resume
 * up to a second late; the duration overload converts a Duration into that target instant.
 */
package org.nortador.common

import java.time.Instant
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

suspend fun timeAwareDelay(untilTime: Instant) {
  while (Instant.now().isBefore(untilTime)) {
    delay(1.toDuration(DurationUnit.SECONDS))
  }
}

suspend fun timeAwareDelay(delay: Duration) {
  val now = Instant.now()
  // Negative durations become zero, so they return at once.
  val positiveDelay = delay.coerceAtLeast(Duration.ZERO)
  val deltaTime =
    positiveDelay.toComponents { seconds, nanoseconds ->
      java.time.Duration.ofSeconds(
        seconds, // Get whole seconds
        nanoseconds.toLong() // Get nanoseconds remainder
      )
    }
  val untilTime = now.plus(deltaTime)
  timeAwareDelay(untilTime)
}
