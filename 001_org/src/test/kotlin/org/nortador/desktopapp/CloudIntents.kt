package org.nortador.desktopapp

import java.awt.Color
import java.awt.Dimension
import java.awt.Robot
import java.awt.Toolkit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.nortador.desktopapp.RunningProgram.CONTROL
import org.nortador.desktopapp.RunningProgram.DEVICES

/**
 * For the job tests of J24-J27 on [RunningProgram] (signed in with AccountSteps): sends intents to its
 * agents through the control endpoint, presses remote buttons, and reads the X display the program
 * shows its windows on.
 */
internal object CloudIntents {

    /**
     * Lazy, so a Robot, which needs a display, is built only when a pixel or mouse helper runs.
     */
    private val robot by lazy { Robot() }

    /** The intent, as the cloud sends it, to the program's agent [agent]. */
    fun send(program: RunningProgram, agent: String, intent: String, params: String = "{}") {
        val (status, body) = program.request(
            "POST", "$CONTROL/cloud/messages",
            """{"destination": "$agent", "data": {"type": "AGENT_OPERATION", "operation": {"type": "INTENT", "intent": "$intent", "params": $params}}}""",
        )
        // Any status but 200 fails the test here, instead of leaving later pixel waits to time
        // out.
        check(status == 200) { "POST /cloud/messages: $status $body" }
    }

    /** What the program sent to the cloud, oldest first. */
    fun sentToCloud(program: RunningProgram): List<JsonObject> =
        Json.parseToJsonElement(program.request("GET", "$CONTROL/received/cloud").second).jsonArray.map { it as JsonObject }

    /**
     * Presses a button through the devices endpoint; any status but 200 fails the test.
     */
    fun press(program: RunningProgram, button: String) {
        val (status, body) = program.request("POST", "$DEVICES/remote/click?button=$button")
        check(status == 200) { "remote click $button: $status $body" }
    }

    /**
     * Reads the display, not the program, so a colour from whatever window is on top counts.
     */
    fun pixel(x: Int, y: Int): Color = robot.getPixelColor(x, y)

    /** The X display's size (xvfb-run's default is 640 x 480). */
    val screen: Dimension by lazy { Toolkit.getDefaultToolkit().screenSize }

    fun click(x: Int, y: Int) {
        robot.mouseMove(x, y)
        // The pause lets the window see the move before the press.
        robot.delay(100)
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        // Gives the program time to act on the click before the next step.
        robot.delay(300)
    }

    /** Drags with the primary button held, in steps, as a hand would. */
    fun drag(fromX: Int, fromY: Int, toX: Int, toY: Int) {
        robot.mouseMove(fromX, fromY)
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        // Holds the button before moving, so the press starts a drag rather than a click.
        robot.delay(200)
        for (step in 1..10) {
            // Ten moves. For example, 200 to 400 goes in steps of 20, and integer division ends
            // exactly on the target at step 10.
            robot.mouseMove(fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10)
            robot.delay(50)
        }
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        robot.delay(300)
    }

    /** Draws round the rectangle with the primary button held, from its top left corner clockwise. */
    fun drawRound(left: Int, top: Int, right: Int, bottom: Int) {
        robot.mouseMove(left, top)
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        // Four sides, ending back at the starting corner.
        for ((x, y) in listOf(right to top, right to bottom, left to bottom, left to top)) {
            robot.delay(100)
            robot.mouseMove(x, y)
        }
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        robot.delay(300)
    }
}
