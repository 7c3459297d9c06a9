/*
 * Ktor rate limiter that admits a browser websocket only while no browser is connected. It reads
 * the shared connection state on each attempt.
 */
package org.nortador.desktopapp.http

import io.ktor.server.plugins.ratelimit.RateLimiter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

class BrowserWebSocketRateLimiter(
    private val state: BrowserConnectionState,
    private val statusDiagnosticEvents: StatusDiagnosticEvents
) : RateLimiter {

    private val wasConnected = AtomicBoolean(false)

    override suspend fun tryConsume(tokens: Int): RateLimiter.State =
        if (state.connectionState.value) {
            // Reports a rejection only once per connected stretch; later rejections stay silent
            // until a disconnect clears the flag.
            if (!wasConnected.getAndSet(true)) statusDiagnosticEvents.browserConnectionRejected()
            RateLimiter.State.Exhausted(100.toDuration(DurationUnit.DAYS))
        } else {
            // Clearing the flag here means the first rejection after the next connect is reported
            // again.
            wasConnected.set(false)
            RateLimiter.State.Available(
                0,
                1,
                100.toDuration(DurationUnit.DAYS).inWholeMilliseconds
            )
        }
}
