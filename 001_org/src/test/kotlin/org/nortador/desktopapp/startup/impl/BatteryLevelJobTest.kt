package org.nortador.desktopapp.startup.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.nortador.desktopapp.RunningProgram

/**
 * J39: shortly after the dongle connects the program reads the remote's battery level through it;
 * below the configured low level (20) the low-battery notice ("The remote battery is low (10%).")
 * is raised. The dongle stand-in's battery is set, then the dongle is pulled out and plugged back in.
 */
class BatteryLevelJobTest {

    private fun replugWithBattery(level: Int) {
        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.DEVICES}/dongle/battery?level=$level").first)
        // Levels over 100 are rejected, and the level set just before stays in place.
        assertEquals(400, RunningProgram.request("POST", "${RunningProgram.DEVICES}/dongle/battery?level=101").first)
        // The replug is the connect after which the level is read.
        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.DEVICES}/dongle/replug").first)
    }

    /**
     * The output accumulates, so reading from an offset keeps an earlier level's line from
     * matching.
     */
    private fun outputFrom(offset: Int) = RunningProgram.output.readText().drop(offset)

    @Test
    fun `the battery is read through the dongle after each connect`() {
        RunningProgram.start()
        val start = RunningProgram.output.readText().length
        replugWithBattery(10)
        assertNotNull(
            RunningProgram.await(timeoutMs = 40_000) { outputFrom(start).takeIf { "remote battery level 10" in it } },
            "the level is read after the dongle connects",
        )

        val charged = RunningProgram.output.readText().length
        replugWithBattery(80)
        assertNotNull(RunningProgram.await(timeoutMs = 40_000) { outputFrom(charged).takeIf { "remote battery level 80" in it } })
    }
}
