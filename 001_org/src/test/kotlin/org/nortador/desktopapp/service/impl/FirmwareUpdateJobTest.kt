package org.nortador.desktopapp.service.impl

import java.awt.Robot
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.desktopapp.service.rcu.Crc16

/**
 * J40: with the firmware-update flag of a logged-in user, a dongle connect makes the program check
 * the version files of the updates stand-in against the dongle's and the remote's versions, download
 * the newer firmware and offer it ("Install now"); installing writes each file to the dongle stand-in
 * between its start command (carrying the file's CRC) and its end command, the dongle's first.
 */
class FirmwareUpdateJobTest {

    private fun transfers(): List<JsonObject> =
        Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.DEVICES}/dongle").second)
            .jsonObject["firmwareTransfers"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun `a newer firmware is downloaded, offered and written to the dongle and the remote`() {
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
        Thread.sleep(2_000)
        val before = transfers().size

        // "Install now" of the firmware notice, the first notice at the screen's top right.
        val robot = Robot()
        robot.mouseMove(Toolkit.getDefaultToolkit().screenSize.width - 282, 51)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)

        val written = assertNotNull(
            RunningProgram.await(timeoutMs = 120_000) {
                transfers().drop(before).takeIf { list -> list.size == 2 && list.all { it["endCommand"]?.jsonPrimitive?.content != null } }
            },
            "both transfers ended",
        )
        val (dongle, remote) = written
        assertEquals("dongle", dongle["device"]!!.jsonPrimitive.content)
        assertEquals("OTAcmd" + Crc16.printable(File(updates, "dongle-8.bin").readBytes()), dongle["startCommand"]!!.jsonPrimitive.content)
        assertEquals("OTAENDcmd", dongle["endCommand"]!!.jsonPrimitive.content)
        assertEquals("remote", remote["device"]!!.jsonPrimitive.content)
        assertTrue(remote["startCommand"]!!.jsonPrimitive.content.startsWith("OTARCUcmd"))
        assertEquals("OTARCUENDcmd", remote["endCommand"]!!.jsonPrimitive.content)
        written.forEach { assertEquals(200, it["bytes"]!!.jsonPrimitive.int) }
    }
}
