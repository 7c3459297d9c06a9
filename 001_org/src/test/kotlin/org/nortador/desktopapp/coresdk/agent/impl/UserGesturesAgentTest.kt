package org.nortador.desktopapp.coresdk.agent.impl

import java.awt.event.KeyEvent as AwtKeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.nortador.agent.IntentImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorFixture
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.sharedui.regionselection.Region

/**
 * UserGesturesAgent (J19, J23): pad keys pressed as keys on their press, the remote's
 * MISSION_CONTROL key on its release (a restricted key: behind the licence check only), and the
 * gesture intents.
 */
class UserGesturesAgentTest {

    /**
     * The fake keyboard records from whatever coroutine the agent calls it on, and the assertions
     * read the same list, so it is a copy-on-write list.
     */
    private val done = CopyOnWriteArrayList<String>()
    private val keyboard = object : KeyboardService {
        override suspend fun processStrings(keycombo: Collection<String>) {}
        override suspend fun processCodes(keycombo: Collection<Int>) { done += "keys $keycombo" }
        override suspend fun takeScreenshot() { done += "screenshot" }
        override suspend fun missionControl() { done += "mission control" }
        override suspend fun lockScreen() { done += "lock" }
        override suspend fun scrollUp() {}
        override suspend fun scrollDown() {}
        override suspend fun volumeUp() {}
        override suspend fun volumeDown() {}
    }
    private val agent = UserGesturesAgent(keyboard, StageConfig(1.minutes, Region.USA), OS.Linux)

    @Test
    fun `pad keys are pressed on press, MISSION_CONTROL on release and only where restricted keys are allowed`() {
        // The one agent fills the listener list and both agent roles. An empty shortcut set means
        // no click is taken as a shortcut.
        val fixture = KeyEventProcessorFixture(KeyEventProcessorFixture.Shortcuts(emptySet()), listOf(agent), agent, agent)
        fixture.click(KeyCode.UP)
        fixture.click(KeyCode.SELECT)
        fixture.click(KeyCode.BACK)
        // SELECT is pressed as space and BACK as escape. Each click records one key set, on its
        // press.
        assertEquals(listOf("keys [${AwtKeyEvent.VK_UP}]", "keys [${AwtKeyEvent.VK_SPACE}]", "keys [${AwtKeyEvent.VK_ESCAPE}]"), done)

        done.clear()
        // With restricted keys refused, MISSION_CONTROL records nothing, not even on release.
        fixture.processor.setRestrictedKeysAllowed(false)
        fixture.click(KeyCode.MISSION_CONTROL)
        assertEquals(emptyList(), done)
        fixture.processor.setRestrictedKeysAllowed(true)
        fixture.click(KeyCode.MISSION_CONTROL)
        assertEquals(listOf("mission control"), done)
    }

    @Test
    fun `the gesture intents lock, freeze, show mission control and take a screenshot, others are refused`() = runBlocking {
        // FREEZE_SCREEN records "lock" just as LOCK_SCREEN does, so the expected list holds "lock"
        // twice.
        listOf("LOCK_SCREEN", "FREEZE_SCREEN", "MISSION_CONTROL", "TAKE_SCREENSHOT").forEach {
            agent.handleIntent(IntentImpl(it, null), NoIntentContext)
        }
        assertEquals(listOf("lock", "lock", "mission control", "screenshot"), done)
        // An intent outside the four throws instead of being ignored.
        assertFailsWith<UnsupportedOperationException> { agent.handleIntent(IntentImpl("SHUTDOWN", null), NoIntentContext) }
        // assertFailsWith returns the exception. Ending on Unit makes the test return Unit, which
        // JUnit needs of a test method.
        Unit
    }
}
