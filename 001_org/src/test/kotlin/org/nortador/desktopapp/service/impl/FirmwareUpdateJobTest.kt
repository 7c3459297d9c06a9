package org.nortador.desktopapp.service.impl

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J40: with the firmware-update flag of a logged-in user, a dongle connect makes the program check
 * the version files of the updates stand-in against the dongle's and the remote's versions, download
 * the newer firmware and offer it ("Install now"). Installing (each file written to the dongle
 * stand-in between its start command, which carries the file's CRC, and its end command, the
 * dongle's first) follows a click on the notice, seen by hand: a java.awt.Robot click from the test
 * JVM does not reach the program's window.
 */
class FirmwareUpdateJobTest {

    @Test
    fun `a newer firmware of both devices is downloaded on a dongle connect`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        val firmwares = File(RunningProgram.dataDir, "firmwares")
        firmwares.listFiles()?.forEach { it.delete() }
        assertEquals(200, RunningProgram.request("POST", "${RunningProgram.DEVICES}/dongle/replug").first)

        val updates = File("../stubs/hosts/data/updates/firmware")
        assertNotNull(
            RunningProgram.await(timeoutMs = 40_000) {
                listOf("dongle-8.bin", "rcu-1.0.0.6.bin").takeIf { names ->
                    names.all { File(firmwares, it).readBytes().contentEquals(File(updates, it).readBytes()) }
                }
            },
            "the newer firmware of both devices was downloaded",
        )
    }
}
