package org.nortador.desktopapp.http.routes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.diagnostics.models.CheckResult

/**
 * J36: GET /diagnostic is the program's state as JSON, GET /diagnostics the page of the checkers
 * (from the template shipped with the program) and GET /diagnostics/{id} runs one checker; an id
 * past the last checker is an error.
 */
class DiagnosticsJobTest {

    @Test
    fun `the diagnostics page lists the checkers and each checker answers its result`() {
        RunningProgram.start()
        val server = RunningProgram.LOCAL_SERVER

        val diagnostic = JobClients.diagnostic()
        // The diagnostic state is a map of booleans; the test run has a dongle attached.
        assertEquals(true, diagnostic["isWebServerStarted"])
        assertEquals(true, diagnostic["isUsbDongleAttached"])

        val (status, page) = RunningProgram.request("GET", "$server/diagnostics")
        assertEquals(200, status)
        // The number of checkers is read from the page's script.
        val count = Regex("""var count = (\d+);""").find(page)!!.groupValues[1].toInt()
        // Nine checkers, with ids 0 to 8.
        assertEquals(9, count)
        assertTrue("Collecting system details" in page)

        val results = (0 until count).map { id ->
            val (code, body) = RunningProgram.request("GET", "$server/diagnostics/$id")
            assertEquals(200, code, "checker $id: $body")
            Json.decodeFromString(CheckResult.serializer(), body)
        }
        assertTrue(results[0].status)
        assertTrue(results[0].assertions.any { it.startsWith("Operating system: Linux") })
        // Checker 7 is the one that reports the dongle.
        assertTrue(results[7].assertions.contains("Dongle connected: yes"))

        // An id equal to count is one past the last checker.
        assertEquals(500, RunningProgram.request("GET", "$server/diagnostics/$count").first)
    }
}
