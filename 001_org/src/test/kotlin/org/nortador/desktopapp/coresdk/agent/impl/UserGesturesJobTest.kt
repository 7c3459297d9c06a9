package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertNotNull
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.coresdk.rcu.RemoteJobs
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J23: LOCK_SCREEN, FREEZE_SCREEN, MISSION_CONTROL and TAKE_SCREENSHOT sent to UserGesturesAgent
 * press the keys the desktop binds to them; on Linux Super+L, Super+L, Super and Print Screen
 * (AWT key codes 524, 76 and 154).
 */
class UserGesturesJobTest {

    /**
     * The shared program's output keeps lines from earlier tests, so only a count above the one
     * taken before the intent passes.
     */
    private fun awaitMore(text: String, than: Int) =
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount(text) > than).takeIf { it } }, "no \"$text\" in the program's output")

    @Test
    fun `lock, freeze, mission control and screenshot press their keys, an unknown gesture is refused`() {
        RemoteJobs.start()
        AccountSteps.ensureLoggedIn()
        val lock = "Pressing key codes: [524, 76]"
        val superKey = "Pressing key codes: [524]"
        val screenshot = "Pressing key codes: [154]"
        val refused = "UserGesturesAgent does not handle intent SHUTDOWN"

        // Each count is read again just before its intent. LOCK_SCREEN and FREEZE_SCREEN print the
        // same line, so the second wait must see one more than after the first.
        var before = RemoteJobs.outputCount(lock)
        RemoteJobs.intent("UserGesturesAgent", "LOCK_SCREEN")
        awaitMore(lock, before)
        before = RemoteJobs.outputCount(lock)
        RemoteJobs.intent("UserGesturesAgent", "FREEZE_SCREEN")
        awaitMore(lock, before)
        before = RemoteJobs.outputCount(superKey)
        RemoteJobs.intent("UserGesturesAgent", "MISSION_CONTROL")
        awaitMore(superKey, before)
        before = RemoteJobs.outputCount(screenshot)
        RemoteJobs.intent("UserGesturesAgent", "TAKE_SCREENSHOT")
        awaitMore(screenshot, before)

        before = RemoteJobs.outputCount(refused)
        RemoteJobs.intent("UserGesturesAgent", "SHUTDOWN")
        awaitMore(refused, before)
    }
}
