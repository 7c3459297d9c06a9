package org.nortador.timers.domain

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Starts tickers in the given scope; cancelling the scope stops every ticker it started.
 */
class TickerFactory(private val scope: CoroutineScope) {

    /**
     * Calls onTick after each period until onTick returns false or the returned job is cancelled.
     */
    fun create(period: Duration, onTick: suspend () -> Boolean): Job =
        scope.launch {
            // The delay comes first, so a new timer shows its full time for a whole second before
            // the first tick.
            do {
                delay(period)
            } while (onTick())
        }
}
