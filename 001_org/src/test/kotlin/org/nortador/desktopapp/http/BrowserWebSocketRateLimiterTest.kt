package org.nortador.desktopapp.http

import io.ktor.server.plugins.ratelimit.RateLimiter
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/** J33's one extension at a time: the limiter admits a socket only while none is connected. */
class BrowserWebSocketRateLimiterTest {

    @Test
    fun `a socket is refused while one is connected, and the refusal is reported once per connection`() = runBlocking {
        val connected = MutableStateFlow(false)
        var rejections = 0
        // Counts only browserConnectionRejected calls; every other call does nothing and returns
        // null.
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StatusDiagnosticEvents::class.java)) { _, method, _ ->
            if (method.name == "browserConnectionRejected") rejections++
            null
        } as StatusDiagnosticEvents
        val limiter = BrowserWebSocketRateLimiter(object : BrowserConnectionState { override val connectionState = connected }, events)

        assertIs<RateLimiter.State.Available>(limiter.tryConsume(1))
        connected.value = true
        assertIs<RateLimiter.State.Exhausted>(limiter.tryConsume(1))
        // A second refusal during the same connection is not reported again, so the count stays at
        // 1.
        assertIs<RateLimiter.State.Exhausted>(limiter.tryConsume(1))
        assertEquals(1, rejections)

        // A disconnect resets reporting, so the next refusal counts again and gives 2.
        connected.value = false
        assertIs<RateLimiter.State.Available>(limiter.tryConsume(1))
        connected.value = true
        assertIs<RateLimiter.State.Exhausted>(limiter.tryConsume(1))
        assertEquals(2, rejections)
    }
}
