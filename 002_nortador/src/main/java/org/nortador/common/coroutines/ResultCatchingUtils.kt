package org.nortador.common.coroutines

import java.util.concurrent.CancellationException

/**
 * Only Exception is caught, so Errors propagate uncaught, and cancellation is never turned into a
 * failure.
 */
inline fun <T, R> T.resultOf(block: T.() -> R): Result<R> =
  try {
    Result.success(block())
  } catch (ce: CancellationException) {
    // Cancellation is rethrown instead of being wrapped in a failure.
    throw ce
  } catch (e: Exception) {
    Result.failure(e)
  }

/**
 * Transforms a [kotlin.Result] by applying [transform] to the successful value, returning a new
 * [Result].
 *
 * - If the original result is a success, [transform] is applied to its value and wrapped back into
 *   a [Result].
 * - If the original result is a failure, the original exception is propagated as a failure without
 *   calling [transform].
 *
 * This function is similar to `map` for success values but also preserves coroutine
 * cancellation semantics by delegating to [resultOf].
 *
 * @param transform A function that transforms a successful value of type [T] to a value of type
 *   [R].
 * @return [Result] containing either the transformed value or the original failure exception.
 */
inline fun <R, T> Result<T>.mapResult(transform: (T) -> R): Result<R> =
  exceptionOrNull()?.let { Result.failure(it) }
    // Otherwise it is a success, whose value may be null.
    ?: getOrThrow().resultOf(transform)
