package org.nortador.core.spacecontextservice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Waits at most RESPONSE_TIMEOUT for the first value the flow emits; the result is started eagerly
 * in this scope.
 */
private inline fun <T> CoroutineScope.firstAsync(flow: Flow<T>): Deferred<T> = async {
    try {
        withTimeout(SpaceContextService.RESPONSE_TIMEOUT) { flow.first() }
    } catch (e: TimeoutCancellationException) {
        // Rewrapped so an expired wait fails the awaiting caller as an error instead of reading as
        // ordinary cancellation.
        throw RuntimeException(e)
    }
}
