package org.nortador.common

import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.slf4j.Logger

/**
 * Runs [block] with automatic **exponential back-off retry logic**.
 *
 * The retry loop continues until either:
 * - The block completes successfully.
 * - A [CancellationException] is thrown (propagated immediately).
 * - The maximum number of retries ([RetryParams.maxRetries]) is reached.
 *
 * @param params configuration defining the retry behavior (factor, delays, max retries).
 * @param onError callback invoked after each failure, for logging or error tracking.
 * Honors [RetryParams.maxRetries] semantics: if the block fails exactly at the max retry
 * threshold, the exception is rethrown immediately and this callback is not invoked.
 * @param block lambda to execute; receives the current attempt number (starting at 0).
 * @return the result of the successful [block] execution.
 * @throws Throwable rethrows any exception when the maximum number of retries is exhausted.
 * @throws CancellationException always propagated immediately.
 */
suspend inline fun <T> runWithRetry(
  params: RetryParams = RetryParams.DEFAULT,
  crossinline onError: (t: Throwable, attempt: Long, RetryParams) -> Unit,
  block: (attempt: Long) -> T
): T {
  // The attempt passed to block starts at 0, so maxRetries = 3 allows four calls in total before
  // the failure is rethrown.
  var attempt = 0L
  while (true) {
    try {
      return block(attempt)
    } catch (t: CancellationException) {
      // Cancellation is never retried.
      throw t
    } catch (t: Throwable) {
      val maxRetries = params.maxRetries
      // A null maxRetries retries forever; with a limit, the last failure is rethrown without
      // calling onError or waiting.
      if (maxRetries != null && maxRetries == attempt) {
        throw t
      }

      // onError runs before the delay, so attemptError can report the same delay that is about to
      // be waited.
      onError(t, attempt, params)

      // Calculate and wait for the next exponential back-off delay.
      val delay = nextDelay(attempt, params)
      delay(delay)
      // Incremented only after the wait, so nextDelay for the first retry uses attempt 0, which is
      // the initial delay.
      ++attempt
    }
  }
}

/** Computes the next delay for a given [attempt] using [params].
 *
 * The delay grows exponentially using the formula:
 * ```
 * delay = min(params.max, params.initial * (factor ^ attempt))
 * ```
 *
 * @param attempt the current retry attempt number (0-based).
 * @param params configuration containing initial and maximum delays, and the scale factor.
 * @return the next backoff delay as a [Duration].
 */
fun nextDelay(attempt: Long, params: RetryParams): Duration {
  check(attempt >= 0) { "Must be equal to or greater than 0; actual:$attempt." }
  // Example: initial 100 ms, factor 2, attempt 3 gives 800 ms, capped at max. A large attempt can
  // make pow return Infinity; toLong then saturates to Long.MAX_VALUE before the cap applies.
  return (params.factor.pow(attempt.toDouble()) * params.initial.inWholeMilliseconds)
    .toLong()
    .coerceAtMost(params.max.inWholeMilliseconds)
    .toDuration(DurationUnit.MILLISECONDS)
}

/**
 * Logs appropriate error messages for a failed retry [attempt].
 *
 * The first failure of an unbounded retry loop is logged at error level together with the
 * exception. Any other failure is logged at warning level with only the exception message.
 *
 * @param msg message describing the failure.
 * @param t exception that caused the failure.
 * @param attempt current retry attempt number (0-based).
 * @param params backoff configuration used to compute next delay.
 */
fun Logger.attemptError(msg: String, t: Throwable, attempt: Long, params: RetryParams) {
  val delay = nextDelay(attempt, params)
  // Only the first failure of an unbounded loop carries the stack trace, so endless retries do not
  // flood the log with traces.
  if (attempt == 0L && params.maxRetries == null) error("$msg; retrying in $delay", t)
  else warn("$msg: ${t.message}; retrying in $delay")
}
