package org.nortador.desktopapp.coresdk.rcu.impl

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

/**
 * KeyEventProcessorImpl (J19): which agent a remote key goes to (a ringing timer, the shortcut
 * agent, the focused agent, the default agents, the agent that manages the code), long presses,
 * and restricted keys while setRestrictedKeysAllowed(false) stands (no licence).
 */
class KeyEventProcessorTest {

    /**
     * Thread-safe, because agents may be called from Dispatchers.Default while the test reads and
     * clears the list.
     */
    private val received = CopyOnWriteArrayList<String>()

    /**
     * inner so every instance records into the test's received list.
     */
    private inner class RecordingAgent(
        override val agentName: String,
        override val managedShortPressKeyCodes: Set<KeyCode>,
        override val managedLongPressKeyCodes: Set<KeyCode> = emptySet(),
    ) : DesktopAppAgent {
        override var agentVersion = "1"
        override suspend fun handleKeyEvent(event: KeyEvent) {
            received += "$agentName ${event.keyAction} ${event.keyCode}"
        }
        override suspend fun handleLongPressEvent(event: KeyEvent) {
            received += "$agentName long ${event.keyCode}"
        }
    }

    private val shortcuts = KeyEventProcessorFixture.Shortcuts(setOf(KeyCode.SHORTCUT_1, KeyCode.SHORTCUT_2))
    /**
     * gestures is also the pad default agent, so pad keys land here when no focused agent manages
     * them.
     */
    private val gestures = RecordingAgent("UserGesturesAgent", setOf(KeyCode.UP, KeyCode.DOWN, KeyCode.SELECT, KeyCode.BACK))
    private val feedback = RecordingAgent("Feedback", setOf(KeyCode.THUMBS_UP, KeyCode.THUMBS_DOWN))
    private val fixture = KeyEventProcessorFixture(
        shortcuts,
        listOf(
            gestures, feedback,
            RecordingAgent("BrowserAgent", setOf(KeyCode.UP, KeyCode.DOWN, KeyCode.BACK)),
            RecordingAgent("ChatAgent", setOf(KeyCode.CHAT), setOf(KeyCode.CHAT)),
            RecordingAgent("volume", setOf(KeyCode.VOL_PLUS, KeyCode.VOL_MINUS)),
            RecordingAgent("Overlay", setOf(KeyCode.OVERLAY)),
        ),
        padActionDefaultAgent = gestures,
        feedbackDefaultAgent = feedback,
        longPress = 100.milliseconds,
    )
    private val processor = fixture.processor

    private fun click(code: KeyCode) = fixture.click(code)

    /**
     * Returns and clears the log, so each assertion sees only events since the previous one.
     */
    private fun takeReceived(): List<String> = received.toList().also { received.clear() }

    @Test
    fun `a key goes to a ringing timer, an assigned shortcut, the focused agent, the default agent or the agent that manages it`() {
        click(KeyCode.UP)
        assertEquals(listOf("UserGesturesAgent Down UP", "UserGesturesAgent Up UP"), takeReceived())

        fixture.focus("BrowserAgent")
        click(KeyCode.UP)
        click(KeyCode.SELECT)
        assertEquals(
            listOf("BrowserAgent Down UP", "BrowserAgent Up UP", "UserGesturesAgent Down SELECT", "UserGesturesAgent Up SELECT"),
            takeReceived(),
        )

        fixture.focus(null)
        click(KeyCode.THUMBS_DOWN)
        assertEquals(listOf("Feedback Down THUMBS_DOWN", "Feedback Up THUMBS_DOWN"), takeReceived())

        // An assigned shortcut runs on its release; an unassigned one reaches the routine agent
        // through the handler that manages the code (the service then shows its notice).
        click(KeyCode.SHORTCUT_2)
        // SHORTCUT_3 is not assigned, yet it still reaches execute through the routine agent.
        click(KeyCode.SHORTCUT_3)
        assertEquals(listOf(KeyCode.SHORTCUT_2, KeyCode.SHORTCUT_3), shortcuts.executed)

        // While a timer rings, SELECT silences it instead of reaching the pad agents.
        fixture.ringer.playing = true
        // Only the Down is sent; it silences the ringer and reaches no agent.
        fixture.press(KeyCode.SELECT, Down)
        assertEquals(false, fixture.ringer.playing)
        assertEquals(emptyList(), takeReceived())

        // The air mouse key and codes no agent manages go nowhere.
        click(KeyCode.AIRMOUSE)
        click(KeyCode.POWER)
        assertEquals(emptyList(), takeReceived())

        // Without a remote's peer id no key is processed.
        fixture.peerId.value = null
        click(KeyCode.UP)
        assertEquals(emptyList(), takeReceived())
    }

    @Test
    fun `a held long-press key fires one long press and no short press, a quick press fires the short press on release`() {
        fixture.press(KeyCode.CHAT, Down)
        // 150 ms is past the 100 ms threshold, so the next Down fires the long press. The later
        // Down and the Up then produce nothing.
        Thread.sleep(150)
        fixture.press(KeyCode.CHAT, Down)
        Thread.sleep(50)
        fixture.press(KeyCode.CHAT, Down)
        fixture.press(KeyCode.CHAT, Up)
        assertEquals(listOf("ChatAgent long CHAT"), takeReceived())

        click(KeyCode.CHAT)
        // On a code with a long-press handler, Down sends nothing; the short press goes out on
        // release as the Up alone.
        assertEquals(listOf("ChatAgent Up CHAT"), takeReceived())
    }

    @Test
    fun `without a licence restricted keys reach no agent as IGNORED while volume, pad and overlay keys pass`() = runBlocking {
        val propagated = CopyOnWriteArrayList<KeyCode>()
        // UNDISPATCHED subscribes the collector before the first click, so no propagated event is
        // missed.
        val collecting = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            processor.keyEventPropagator.collect { propagated += it.keyCode }
        }

        processor.setRestrictedKeysAllowed(false)
        click(KeyCode.THUMBS_UP)
        click(KeyCode.SHORTCUT_1)
        click(KeyCode.CHAT)
        click(KeyCode.UP)
        click(KeyCode.VOL_PLUS)
        click(KeyCode.OVERLAY)
        assertEquals(
            listOf(
                "UserGesturesAgent Down UP", "UserGesturesAgent Up UP", "volume Down VOL_PLUS", "volume Up VOL_PLUS",
                "Overlay Down OVERLAY", "Overlay Up OVERLAY",
            ),
            takeReceived(),
        )
        assertEquals(emptyList(), shortcuts.executed)
        // 12 = 6 clicks × (Down + Up). Propagation arrives asynchronously, so wait up to 5 s.
        withTimeout(5_000) { while (propagated.size < 12) delay(10) }
        assertEquals(
            List(6) { KeyCode.IGNORED } +
                listOf(KeyCode.UP, KeyCode.UP, KeyCode.VOL_PLUS, KeyCode.VOL_PLUS, KeyCode.OVERLAY, KeyCode.OVERLAY),
            propagated,
        )

        processor.setRestrictedKeysAllowed(true)
        click(KeyCode.THUMBS_UP)
        click(KeyCode.SHORTCUT_1)
        assertEquals(listOf("Feedback Down THUMBS_UP", "Feedback Up THUMBS_UP"), takeReceived())
        assertEquals(listOf(KeyCode.SHORTCUT_1), shortcuts.executed)
        collecting.cancel()
    }
}
