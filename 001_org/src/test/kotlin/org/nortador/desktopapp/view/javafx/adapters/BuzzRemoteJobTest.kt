package org.nortador.desktopapp.view.javafx.adapters

import kotlin.test.Test
import kotlin.test.assertNotNull
import org.nortador.desktopapp.ProgramWindow
import org.nortador.desktopapp.RunningProgram

/**
 * J38: the toolbar's "find my remote" button (the fourth from the right) makes the dongle buzz the
 * remote: the dongle stand-in counts the buzz command it receives.
 */
class BuzzRemoteJobTest {

    /**
     * Reads the dongle's buzz count from its JSON status.
     */
    private fun buzzCount(): Int = Regex(""""buzzCount":(\d+)""")
        .find(RunningProgram.request("GET", "${RunningProgram.DEVICES}/dongle").second)!!.groupValues[1].toInt()

    @Test
    fun `the toolbar's remote button buzzes the remote through the dongle`() {
        RunningProgram.start()
        val before = buzzCount()
        // The window narrows and widens with its notices, so each try takes its size anew
        val buzzed = (1..3).firstNotNullOfOrNull {
            // Brings the window to the front; the sleep gives it time to show.
            RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/bringdatofront")
            Thread.sleep(2_000)
            RunningProgram.await { ProgramWindow.shown() }?.let { ProgramWindow.clickFromRight(it, 280, 52) }
            RunningProgram.await(5_000) { buzzCount().takeIf { it > before } }
        }
        assertNotNull(buzzed, "no buzz reached the dongle; output in ${RunningProgram.output}")
    }
}
