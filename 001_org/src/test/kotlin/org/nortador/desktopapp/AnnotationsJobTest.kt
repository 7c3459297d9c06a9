package org.nortador.desktopapp

import java.awt.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.desktopapp.CloudIntents.click
import org.nortador.desktopapp.CloudIntents.drag
import org.nortador.desktopapp.CloudIntents.pixel
import org.nortador.desktopapp.CloudIntents.screen
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J26: the annotations overlay opened by voice (the "DesktopAnnotationsAgent"), drawn on with the
 * mouse in a colour and tool said by voice and in ones picked on its controls, undone and redone on
 * its controls, cleared by voice and closed.
 */
class AnnotationsJobTest {

    /**
     * Lazy, so only tests that touch it start the program. RunningProgram.start skips the test
     * where there is no X display.
     */
    private val program by lazy { RunningProgram.start().also { AccountSteps.ensureLoggedIn() } }

    private fun awaitPixel(x: Int, y: Int, what: String, test: (Color) -> Boolean) =
        assertNotNull(program.await(10_000) { pixel(x, y).takeIf(test) }, "$what at ($x, $y): ${pixel(x, y)}")

    @Test
    fun `draw in two colours and tools, undo, redo, clear and close`() {
        // program.let forces the lazy start before the background pixel is read.
        val background = program.let { pixel(300, 150) }
        send(program, "DesktopAnnotationsAgent", "OPEN")
        // The overlay's own colour at this point is later the value for "nothing drawn here".
        val overlay = awaitPixel(300, 150, "no overlay") { it != background }

        send(program, "DesktopAnnotationsAgent", "CHANGE_COLOR", """{"color": "blue"}""")
        send(program, "DesktopAnnotationsAgent", "CHANGE_TOOL_ANNOTATIONS", """{"annotation_pen_tool": "line"}""")
        // send returns as soon as the control endpoint answers, so the colour and tool may not
        // have been applied yet.
        Thread.sleep(1_000)
        drag(200, 150, 400, 150)
        awaitPixel(300, 150, "no blue line") { it.blue > it.red + 40 }

        // the controls, 804 wide, along the bottom middle: eight colours from 28 in, 48 apart, then
        // the tools from 426 (hand, line, rectangle, ellipse), then undo, redo, clear and close from 631
        val left = (screen.width - 804) / 2
        val y = screen.height - 28
        // The third colour is expected to be yellow by the check below; the third tool is the
        // rectangle. For example, on a 1920-wide screen left is 558, so the colour is at 558 + 28
        // + 96 = 682.
        click(left + 28 + 2 * 48, y)
        click(left + 426 + 2 * 48, y)
        drag(100, 200, 300, 400)
        // (100, 300) lies on the left edge of the rectangle dragged from (100, 200) to (300, 400).
        awaitPixel(100, 300, "no yellow rectangle") { it.red > it.blue + 40 }

        click(left + 631, y)
        // Undo must remove only the rectangle; the blue line must stay.
        awaitPixel(100, 300, "the rectangle is not undone") { it == overlay }
        assertTrue(pixel(300, 150).blue > pixel(300, 150).red + 40)
        // Redo is one 48-pixel step right of undo.
        click(left + 631 + 48, y)
        awaitPixel(100, 300, "the rectangle is not redone") { it.red > it.blue + 40 }

        // An unknown colour is sent just before the clear, and the clear is still expected to
        // work.
        send(program, "DesktopAnnotationsAgent", "CHANGE_COLOR", """{"color": "no such colour"}""")
        send(program, "DesktopAnnotationsAgent", "CLEAR_ANNOTATIONS")
        awaitPixel(100, 300, "the drawing is not cleared") { it == overlay }
        assertEquals(overlay, pixel(300, 150))

        send(program, "DesktopAnnotationsAgent", "CLOSE")
        awaitPixel(300, 150, "the overlay stays") { it == background }
    }
}
