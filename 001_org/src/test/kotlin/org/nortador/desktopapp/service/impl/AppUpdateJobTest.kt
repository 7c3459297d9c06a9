package org.nortador.desktopapp.service.impl

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.OwnProgram
import org.nortador.desktopapp.RunningProgram
import org.nortador.sharedui.res.Strings

/**
 * J41: the program reads the download site's metadata.properties from the updates stand-in at start
 * and at each check; a newer version there (data/updates/app-newer) shows "A software update is
 * available." on screen. At start, logged out, the login page the program opens clears the notice, so
 * it shows at the next check (every minute here), on a display of its own with a window manager
 * (openbox), where the window the hidden toolbar minimized has to come back for it.
 */
class AppUpdateJobTest {
    /**
     * A separate instance with its own display. Both periods at "1" make the checks run every
     * minute.
     */
    private val own = OwnProgram(
        ownDisplay = true,
        env = mapOf(
            "nortador_appRepositoryUrl" to "http://localhost:4705/app-newer",
            "nortador_checkForUpdatesPeriod" to "1",
            "nortador_updatesNotificationPeriod" to "1",
        ),
    )

    /**
     * Runs after each test, failed or not, so no instance is left running.
     */
    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `a newer version on the download site shows the update notice`() {
        own.start()
        assertTrue(own.awaitPing(), "no answer to GET /ping; output in ${own.output}")
        // The notice can only follow once the metadata has been read.
        assertNotNull(
            RunningProgram.await {
                (Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/updates").second) as? JsonArray)
                    ?.firstOrNull { it.jsonObject["path"]?.jsonPrimitive?.content == "app-newer/metadata.properties" }
            },
        )
        // The window comes forward before the toolbar hides. The 1.5 s pause lets it show first.
        assertEquals(200, own.request("/bringdatofront").first)
        Thread.sleep(1_500)
        assertEquals(200, own.request("/hideda").first)
        // 150 s covers at least one further one-minute check after the login page cleared the
        // notice.
        assertNotNull(
            RunningProgram.await(150_000) { own.screenText().takeIf { Strings.SOFTWARE_UPDATE_AVAILABLE_MESSAGE in it } },
            "no update notice on screen; output in ${own.output}",
        )
    }
}
