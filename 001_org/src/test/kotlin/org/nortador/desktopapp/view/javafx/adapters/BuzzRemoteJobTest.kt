package org.nortador.desktopapp.view.javafx.adapters

import java.awt.Robot
import java.awt.Toolkit
import java.awt.event.InputEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J38: the remote's OVERLAY button opens the toolbar at the screen's top right; a click on its
 * find-my-remote button (the first one shown while no licensed user is logged in) makes the dongle
 * buzz the remote.
 */
class BuzzRemoteJobTest {

    private fun buzzes(): Int =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.DEVICES}/dongle").second)
            .jsonObject["buzzCount"]!!.jsonPrimitive.int

    @Test
    fun `the toolbar's find-my-remote button buzzes the remote`() {
        RunningProgram.start()
        assertNotNull(RunningProgram.await { RunningProgram.request("POST", "${RunningProgram.DEVICES}/remote/click?button=OVERLAY").first.takeIf { it == 200 } })
        val before = buzzes()
        Thread.sleep(2_000)

        // The toolbar sits 16 px from the right edge; its find-my-remote button is the first one.
        val robot = Robot()
        robot.mouseMove(Toolkit.getDefaultToolkit().screenSize.width - 285, 52)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)

        assertEquals(before + 1, RunningProgram.await { buzzes().takeIf { it > before } }, "the dongle buzzed the remote once")
    }
}
