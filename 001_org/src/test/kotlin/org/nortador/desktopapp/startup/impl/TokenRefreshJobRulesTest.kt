package org.nortador.desktopapp.startup.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.desktopapp.http.RefreshTokenProvider

/** J7's schedule: RestoreStateHook refreshes at once, then at its period or when its wait is cut short (a 403). */
class TokenRefreshJobRulesTest {

    private class RecordingProvider : RefreshTokenProvider {
        val calls = Channel<Boolean>(Channel.UNLIMITED)
        override suspend fun refresh(allowRetries: Boolean) {
            calls.send(allowRetries)
        }
    }

    @Test
    fun `the hook refreshes with retries at start, then only when its wait ends or is cut short`() = runBlocking {
        val waiting = RecordingProvider()
        // A one-hour period means any second refresh during the test can only come from
        // interruptDelay.
        val hook = RestoreStateHook(waiting, scheduleInMs = 3_600_000)
        hook.run()
        // The first refresh comes at once, without waiting out the period, and asks for retries.
        assertEquals(true, withTimeout(5_000) { waiting.calls.receive() })
        delay(500)
        // After 500 ms nothing more has arrived, so the hook is waiting.
        assertTrue(waiting.calls.tryReceive().isFailure, "no second refresh during the wait")
        hook.interruptDelay()
        assertEquals(true, withTimeout(5_000) { waiting.calls.receive() })

        val periodic = RecordingProvider()
        // At a 100 ms period, three refreshes come well within each 5 s timeout.
        RestoreStateHook(periodic, scheduleInMs = 100).run()
        repeat(3) { assertEquals(true, withTimeout(5_000) { periodic.calls.receive() }) }
    }
}
