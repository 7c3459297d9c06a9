package org.nortador.desktopapp

import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * J10: GET /openaboutda opens the support information dialog on the program's display; a second
 * request while it is open opens no second one. Looked up with xwininfo, closed with xdotool.
 */
class SupportInformationJobTest {

    @Test
    fun `GET openaboutda opens one support information dialog`() {
        assumeTrue(run("xwininfo", "-version") != null && run("xdotool", "version") != null, "needs xwininfo and xdotool")
        val program = RunningProgram.start()
        assertEquals(200, program.request("GET", "${RunningProgram.LOCAL_SERVER}/openaboutda").first)
        RunningProgram.await { dialogs().takeIf { it == 1 } } ?: error("no support information dialog appeared")
        program.request("GET", "${RunningProgram.LOCAL_SERVER}/openaboutda")
        Thread.sleep(2_000)
        assertEquals(1, dialogs())
        run("sh", "-c", "timeout 10 xdotool search --name '^$TITLE$' windowfocus --sync key Escape")
        RunningProgram.await { dialogs().takeIf { it == 0 } }
    }

    private fun dialogs() = run("xwininfo", "-root", "-tree")!!.lines().count { it.contains("\"$TITLE\"") }

    private fun run(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(10, TimeUnit.SECONDS)
        output
    }.getOrNull()

    private companion object {
        const val TITLE = "Support information"
    }
}
