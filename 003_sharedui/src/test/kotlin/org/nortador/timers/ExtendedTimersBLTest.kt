package org.nortador.timers

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimer.State.Finished
import org.nortador.timers.domain.ExtendedTimer.State.Paused
import org.nortador.timers.domain.ExtendedTimer.State.Running
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

/** The timers' business logic on virtual time: expiry, pause and resume, extend, ring and stop. */
class ExtendedTimersBLTest {

    private val ringer = FakeRinger()

    /**
     * Tickers and logic share backgroundScope, so they run on virtual time and stop when the test
     * ends.
     */
    private fun TestScope.bl() = ExtendedTimersBL(TickerFactory(backgroundScope), TimerTexts, ringer, backgroundScope)

    /**
     * advanceTimeBy does not run tasks due at exactly the new time. runCurrent runs them, so a
     * tick landing on that instant is seen.
     */
    private fun TestScope.advance(time: Duration) {
        advanceTimeBy(time)
        runCurrent()
    }

    private fun ExtendedTimersBL.timer(id: String): ExtendedTimer = timers.value.single { it.id == id }

    @Test
    fun `a timer counts down and finishes at its time, ringing once`() = runTest {
        val bl = bl()
        // With no label, the tag comes from the style's text in TimerTexts.
        bl.create("a", null, ExtendedTimer.Style.Focus, 3.seconds)
        assertEquals("Focus", bl.timer("a").tag)
        assertEquals("00:03", bl.timer("a").remaining)

        advance(2.seconds)
        assertEquals(Running, bl.timer("a").state)
        assertEquals(1.seconds, bl.timer("a").remainingDuration)
        assertFalse(bl.isPlayingSound())

        advance(1.seconds)
        assertEquals(Finished, bl.timer("a").state)
        assertEquals(Duration.ZERO, bl.timer("a").remainingDuration)
        assertTrue(bl.isPlayingSound())

        // Ten seconds past the end there is still only one ring.
        advance(10.seconds)
        assertEquals(1, ringer.rings)
    }

    @Test
    fun `a paused timer keeps its time until resumed`() = runTest {
        val bl = bl()
        bl.create("a", "Reading", ExtendedTimer.Style.Default, 10.seconds)
        bl.create("b", null, ExtendedTimer.Style.Default, 60.seconds)
        advance(3.seconds)
        bl.pause("a")
        advance(5.seconds)
        assertEquals(Paused, bl.timer("a").state)
        // a paused after 3 s keeps 10 − 3 = 7 s. b kept running: 60 − 8 = 52 s.
        assertEquals(7.seconds, bl.timer("a").remainingDuration)
        assertEquals(52.seconds, bl.timer("b").remainingDuration)

        // On a paused timer this resumes. 6 s leaves 1 s, and the next second finishes it.
        bl.onPlayPauseClick("a")
        assertEquals(Running, bl.timer("a").state)
        advance(6.seconds)
        assertEquals(Running, bl.timer("a").state)
        advance(1.seconds)
        assertEquals(Finished, bl.timer("a").state)
        assertEquals(Running, bl.timer("b").state)
    }

    @Test
    fun `extend adds to the remaining and the initial time`() = runTest {
        val bl = bl()
        bl.create("a", null, ExtendedTimer.Style.Snack, 5.seconds)
        advance(2.seconds)
        // After 2 s, 3 s remain. Adding 10 s gives 13 s remaining and 15 s initial.
        bl.extend("a", 10.seconds)
        assertEquals(13.seconds, bl.timer("a").remainingDuration)
        assertEquals(15.seconds, bl.timer("a").initialDuration)

        advance(12.seconds)
        assertEquals(Running, bl.timer("a").state)
        advance(1.seconds)
        assertEquals(Finished, bl.timer("a").state)
    }

    @Test
    fun `the ring stops on stopSound, on restart and on cancel`() = runTest {
        val bl = bl()
        bl.create("a", null, ExtendedTimer.Style.Default, 1.seconds)
        advance(1.seconds)
        assertTrue(bl.isPlayingSound())
        bl.stopSound()
        assertFalse(bl.isPlayingSound())

        // Restart: a finished timer runs again from its initial time and the ring stops
        ringer.playing = true
        // The ringer is set playing directly, so the restart must be what stops it.
        bl.onPlayPauseClick("a")
        assertFalse(bl.isPlayingSound())
        assertEquals(Running, bl.timer("a").state)
        assertEquals(1.seconds, bl.timer("a").remainingDuration)

        advance(1.seconds)
        // The restarted timer rings again when it finishes, two rings in all.
        assertEquals(2, ringer.rings)
        bl.cancel("a")
        assertFalse(bl.isPlayingSound())
        assertTrue(bl.timers.value.isEmpty())
    }
}
