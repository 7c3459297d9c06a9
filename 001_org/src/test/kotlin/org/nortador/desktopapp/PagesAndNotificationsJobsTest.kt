package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.SignedInProgram
import org.nortador.sharedui.regionselection.Region

/**
 * J9: the toolbar's Help button and the Diagnostic item of its menu open their pages in the system
 * browser (the xdg-open stand-in records them). The buttons sit at fixed distances from the right
 * edge of the program's window, which is anchored to the top right of the screen.
 */
class BrowserPagesJobTest {

    @Test
    fun `the toolbar's help button and menu open their pages in the system browser`() {
        // Starts the program unless an earlier test did; the window lookups below depend on it.
        val program = RunningProgram.start()
        val window = ToolbarWindow()

        window.showToolbar()
        // Offsets are at the program's design size; clickFromRight scales them to the screen.
        window.click(fromRight = 136, y = 50) // Help
        // The USA config matches the region written into the program's preferences before start.
        assertNotNull(window.awaitOpened(StageConfig(1.minutes, Region.USA).environmentConfig.helpUrl))

        // Brings the window forward again before the menu clicks.
        window.showToolbar()
        window.click(fromRight = 64, y = 50) // Account: the menu
        window.click(fromRight = 130, y = 370) // Diagnostic
        assertNotNull(window.awaitOpened("${RunningProgram.LOCAL_SERVER}/diagnostics"))
        program.request("GET", "${RunningProgram.LOCAL_SERVER}/hideda")
    }
}

/**
 * J13: a reminder from the cloud shows as a sticky notification at the top of the program's window
 * (the newest first, with the toolbar hidden); its "Open link" button opens the reminder's link and
 * its close button removes it (the window shrinks by the notification's row).
 */
class StickyNotificationsJobTest {

    @Test
    fun `a reminder's notification opens its link and is dismissed`() {
        SignedInProgram.clientId()
        val window = ToolbarWindow()
        RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/hideda")
        Thread.sleep(1_000)
        // The height before the reminder; the notification is detected as the window growing past
        // it.
        val before = window.size().second

        SignedInProgram.send("ReminderAgent", "ACTION", "SHOW_REMINDER",
            """{"text": "Hand in the essays", "reminderId": "j13-reminder", "url": "https://example.org/essays"}""")
        val shown = RunningProgram.await { window.size().second.takeIf { it > before } } ?: error("no notification row")
        Thread.sleep(500) // the row slides in
        val screen = ProgramWindow.screenText()
        assertTrue("Hand in the essays" in screen, "the reminder's text does not show: $screen")
        window.click(fromRight = 135, y = 52) // Open link
        assertNotNull(window.awaitOpened("https://example.org/essays"))

        window.click(fromRight = 58, y = 52) // close
        // Closing must bring the window below its height while the notification showed.
        assertNotNull(RunningProgram.await { window.size().takeIf { it.second < shown } }, "the notification stayed")
        // Counts over the whole run, so the link must not have opened again on close.
        assertEquals(1, SignedInProgram.openedUrls().count { it == "https://example.org/essays" })
    }
}

/** The shared program's main window (ProgramWindow), and the pages it opens. */
private class ToolbarWindow {
    fun size(): Pair<Int, Int> = assertNotNull(ProgramWindow.shown(), "the program's window does not show").second

    fun showToolbar() {
        RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/bringdatofront")
        // There is nothing to poll for the window coming up, so it waits a fixed time.
        Thread.sleep(1_500)
    }

    fun click(fromRight: Int, y: Int) {
        val window = assertNotNull(ProgramWindow.shown(), "the program's window does not show")
        ProgramWindow.clickFromRight(window, fromRight, y)
        // Leaves time for the click to take effect before the next step or check.
        Thread.sleep(1_000)
    }

    /**
     * URLs opened before this object was built are skipped, so a page from an earlier test cannot
     * satisfy awaitOpened.
     */
    private val openedBefore = SignedInProgram.openedUrls().size

    /**
     * Answers the URL, or null after 10 s; callers wrap it in assertNotNull.
     */
    fun awaitOpened(url: String): String? =
        RunningProgram.await(10_000) { SignedInProgram.openedUrls().drop(openedBefore).firstOrNull { it == url } }
}
