package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals

/** J1: main() started under Xvfb with the stand-ins comes up to the local HTTP server, which answers GET /ping. */
class StartJobTest {

    @Test
    fun `the program started under Xvfb answers ping`() {
        val program = RunningProgram.start()
        // The shared program is up and its server answers.
        assertEquals(200 to "pong", program.request("GET", "${RunningProgram.LOCAL_SERVER}/ping"))
    }
}
