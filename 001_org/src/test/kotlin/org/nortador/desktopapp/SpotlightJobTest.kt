package org.nortador.desktopapp

import java.awt.Color
import java.awt.Font
import java.awt.Frame
import java.awt.Label
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.CloudIntents.drag
import org.nortador.desktopapp.CloudIntents.drawRound
import org.nortador.desktopapp.CloudIntents.pixel
import org.nortador.desktopapp.CloudIntents.screen
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.RunningProgram.CONTROL
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J27: the spotlight opened by voice (the "DesktopSpotlightAgent"), a region drawn round known text
 * with the mouse, captured and read by images/describe at the REST stand-in; the spotlight then
 * closes and the avatar's "Copy text" puts the text read on the clipboard.
 */
class SpotlightJobTest {

    /**
     * Lazy: the program starts and logs in on first use.
     */
    private val program by lazy { RunningProgram.start().also { AccountSteps.ensureLoggedIn() } }

    private fun images() = Json.parseToJsonElement(program.request("GET", "$CONTROL/received/images").second).jsonArray

    @Test
    fun `a region drawn round text is captured and read, the spotlight closes and the text is copied`() {
        // Forces the start before the compositor and the text frame appear.
        program
        // the overlay's hole shows the screen under it only with a compositing manager (.ci/start)
        val compositor = ProcessBuilder("xcompmgr").start()
        val text = Frame().apply {
            isUndecorated = true
            add(Label("PHOTOSYNTHESIS", Label.CENTER).apply { font = Font(Font.SANS_SERIF, Font.BOLD, 72); background = Color.WHITE })
            // The text fills 100..1000 by 400..600; drawRound below circles it with a 10 px margin
            // (90,390 to 1010,610).
            setBounds(100, 400, 900, 200)
            isVisible = true
        }
        try {
            Thread.sleep(1_000)
            // the spotlight's controls at the bottom of the screen
            val controls = { pixel(screen.width / 2, screen.height - 10) }
            // The colour before the spotlight opens; a change shows it opened, its return shows it
            // closed.
            val noSpotlight = controls()
            // Images described earlier are counted so that only new ones are checked.
            val described = images().size
            send(program, "DesktopSpotlightAgent", "OPEN")
            assertNotNull(program.await(10_000) { controls().takeIf { it != noSpotlight } }, "no spotlight")

            // too small a region is not captured
            drag(200, 250, 205, 255)
            Thread.sleep(2_000)
            assertEquals(described, images().size)

            drawRound(90, 390, 1010, 610)
            val image = assertNotNull(program.await(30_000) { images().drop(described).firstOrNull()?.jsonObject }, "nothing described")
            assertEquals("en-US", image["languageCode"]?.jsonPrimitive?.content)
            assertNotNull(program.await(10_000) { controls().takeIf { it == noSpotlight } }, "the spotlight stays open")

            // the avatar offers the text read; "Copy text" is its second item. It sits at the
            // window's bottom, under the toolbar and notices that earlier tests may leave showing.
            Thread.sleep(1_000) // while its list slides in
            // The avatar is told from smaller windows by a height over 300 logical px.
            val avatar = assertNotNull(ProgramWindow.shown()?.takeIf { it.second.second > 300 * ProgramWindow.scale }, "no avatar")
            // 149 logical px above the window's bottom, 200 from its right.
            ProgramWindow.clickFromRight(avatar, 200, (avatar.second.second / ProgramWindow.scale).toInt() - 149)
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            assertEquals("PHOTOSYNTHESIS", program.await(10_000) { (clipboard.getData(DataFlavor.stringFlavor) as String).takeIf { it == "PHOTOSYNTHESIS" } })
        } finally {
            text.dispose()
            compositor.destroy()
        }
    }
}
