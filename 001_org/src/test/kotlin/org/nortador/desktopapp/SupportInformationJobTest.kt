package org.nortador.desktopapp

import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.nortador.sharedui.res.Strings

/**
 * J10: GET /openaboutda and the IPC command open_about_da show the support information dialog; its
 * copy button puts the text on the clipboard and Close ends it. The dialog closes when it loses the
 * focus, so the program runs on its own X display with a window manager (openbox), where the dialog
 * keeps the focus it is given; the stand-in hosts are the shared ones.
 */
class SupportInformationJobTest {
    /**
     * Port 3713, apart from the shared program's 3513 and OwnProgram's default 3613.
     */
    private val own = OwnProgram(serverPort = 3713, ownDisplay = true)

    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `the support information dialog opens from the local server and IPC and copies its text`() {
        own.start()
        assertTrue(own.awaitPing(), "no answer to GET /ping; output in ${own.output}")

        assertEquals(200, own.request("/openaboutda").first)
        // Any size: the title alone finds the dialog.
        val dialog = assertNotNull(own.awaitDialog(Strings.SUPPORT_INFORMATION, 30_000) { true }, "no dialog; output in ${own.output}")
        own.clickAt(dialog.first, 527, 29, waitMs = 1_000) // the copy button at the text's top right
        // The clipboard may fill after the click, so it is polled for text the dialog holds.
        val copied = assertNotNull(RunningProgram.await { own.clipboard().takeIf { "DesktopAppId:" in it } })
        assertTrue("Region: USA" in copied && "HTTP Server started: TRUE" in copied, copied)
        own.clickAt(dialog.first, 530, 210, waitMs = 1_000) // Close
        assertTrue(own.awaitGone(dialog.second), "the dialog stayed after Close")

        val ipc = own.ipc(mutableListOf())
        // The first dialog is gone, so this one can only come from open_about_da.
        ipc.sendText("""{"command": "open_about_da"}""", true).get(10, TimeUnit.SECONDS)
        assertNotNull(own.awaitDialog(Strings.SUPPORT_INFORMATION, 30_000) { true }, "no dialog after open_about_da")
        ipc.abort()
    }
}
