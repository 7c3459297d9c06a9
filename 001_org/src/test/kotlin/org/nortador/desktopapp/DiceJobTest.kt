package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.desktopapp.CloudIntents.pixel
import org.nortador.desktopapp.CloudIntents.screen
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.http.routes.AccountSteps

/** J25: DICE_RESULT from the cloud stand-in shows the die window in the middle of the screen for 5 s. */
class DiceJobTest {

    private val program by lazy { RunningProgram.start().also { AccountSteps.ensureLoggedIn() } }

    @Test
    fun `a dice result shows the die for five seconds, one without results shows nothing`() {
        val middle = { pixel(screen.width / 2, screen.height / 2) }
        // program.let starts the program before the middle is sampled as the background.
        val background = program.let { middle() }
        send(program, "DesktopDiceResultAgent", "DICE_RESULT", """{"results": []}""")
        // An empty results list must leave the middle unchanged for at least this long.
        Thread.sleep(2_000)
        assertEquals(background, middle())

        send(program, "DesktopDiceResultAgent", "DICE_RESULT", """{"results": [{"sides": 6, "result": 4}, {"sides": 6, "result": 1}]}""")
        // Timed from the send, so shownFor includes the time until the die appears.
        val shownAt = System.currentTimeMillis()
        assertNotNull(program.await(4_000) { middle().takeIf { it != background } }, "no die on the screen")
        assertNotNull(program.await(10_000) { middle().takeIf { it == background } }, "the die stays on the screen")
        val shownFor = System.currentTimeMillis() - shownAt
        // The 4-9 s range around the five-second showing absorbs start delay and the 500 ms
        // polling step.
        assertTrue(shownFor in 4_000..9_000, "shown for $shownFor ms")
    }
}
