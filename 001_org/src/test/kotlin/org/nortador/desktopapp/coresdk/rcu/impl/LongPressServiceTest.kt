package org.nortador.desktopapp.coresdk.rcu.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import org.nortador.agent.KeyEventAction

/** How KeyEventProcessorImpl tells a held key from a short press (repeated Down events while held). */
class LongPressServiceTest {

    @Test
    fun `a quick press is a short press and its release is not ignored`() {
        val service = LongPressService(200.milliseconds)
        assertFalse(service.shouldProcessLongPress(KeyEventAction.Down))
        assertFalse(service.shouldProcessLongPress(KeyEventAction.Up))
        // No long press fired, so the release is handled as a short press.
        assertFalse(service.shouldIgnoreButtonRelease())
    }

    @Test
    fun `a held key fires one long press, its release is ignored, and the next press starts afresh`() {
        val service = LongPressService(50.milliseconds)
        fun hold(): List<Boolean> {
            // 60 ms sleeps pass the 50 ms threshold. The first repeated Down fires once, and later
            // Downs in the same hold do not fire again.
            val fired = mutableListOf(service.shouldProcessLongPress(KeyEventAction.Down))
            repeat(3) {
                Thread.sleep(60)
                fired += service.shouldProcessLongPress(KeyEventAction.Down)
            }
            return fired
        }
        assertEquals(listOf(false, true, false, false), hold())
        // Up ends the hold; the next hold fires again from the start.
        assertFalse(service.shouldProcessLongPress(KeyEventAction.Up))
        assertTrue(service.shouldIgnoreButtonRelease())
        assertEquals(listOf(false, true, false, false), hold())
    }
}
