package org.nortador.diagnostics

import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleData
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.UserData
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DiagnosticsRunnerTest {

    private val connectedDongle = DongleChecker(object : DongleProvider {
        override suspend fun provide() = DongleData(true, "AA:BB", "1.2", null)
    })

    private val loggedOutUser = NortadorUserChecker(object : UserProvider {
        override suspend fun provide() = UserData(
            isConnectedToInternet = true, isLoggedIn = false, hasValidLicense = false, authToken = null
        )
    })

    private val throwing = object : Checker {
        override suspend fun check(): CheckResult = error("device unplugged")
        override fun configuration() = CheckerConfig(CheckerMessages("ok", listOf("broken"), "checking"))
    }

    /**
     * List order sets the checker ids: 0 dongle, 1 user, 2 throwing.
     */
    private val runner = DiagnosticsRunner(listOf(connectedDongle, loggedOutUser, throwing))

    @Test
    fun `a passing checker reports its assertions`() = runTest {
        val result = runner.check(0)

        assertTrue(result.status)
        assertEquals(
            listOf(
                "Dongle connected: yes",
                "Dongle serial number: AA:BB",
                "Dongle firmware version: 1.2",
                "Dongle hardware version: ---",
            ),
            result.assertions
        )
    }

    @Test
    fun `a failing checker points at the failure message that explains it`() = runTest {
        val result = runner.check(1)

        assertFalse(result.status)
        val messages = runner.all()[1].configuration().messages
        // failureMessageIndex indexes this checker's own failure list.
        assertEquals("You are not logged in", messages.failure[result.failureMessageIndex])
        assertTrue("Logged in: no" in result.assertions)
    }

    @Test
    fun `a checker that throws fails with its first message and the error`() = runTest {
        val result = runner.check(2)

        // An exception becomes a failure at message index 0, with the error text as the only
        // assertion.
        assertEquals(CheckResult(false, 0, listOf("Check could not run: device unplugged")), result)
    }

    @Test
    fun `an unknown checker id throws`() = runTest {
        // Id 3 is past the three checkers.
        assertFailsWith<IndexOutOfBoundsException> { runner.check(3) }
    }

    @Test
    fun `checker messages encode for the diagnostics page`() {
        val config = CheckerConfig(
            CheckerMessages("ok", listOf("broken"), "checking"),
            listOf(Help("link", buildJsonObject { put("url", "https://example.org"); put("title", "Fix") }))
        )

        // The field names are what the diagnostics page reads.
        assertEquals(
            """{"messages":{"success":"ok","failure":["broken"],"inProgress":"checking"},""" +
                """"help":[{"type":"link","data":{"url":"https://example.org","title":"Fix"}}]}""",
            Json.encodeToString(CheckerConfig.serializer(), config)
        )
        assertEquals(3, runner.all().size)
    }
}
