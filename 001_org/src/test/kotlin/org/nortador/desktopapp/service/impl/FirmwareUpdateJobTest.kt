package org.nortador.desktopapp.service.impl

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.ProgramWindow
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.desktopapp.service.rcu.Crc16

/**
 * J40: with the firmware-update flag of a logged-in user, a dongle connect makes the program check
 * the version files of the updates stand-in against the dongle's and the remote's versions, download
 * the newer firmware and offer it ("Install now"). Its click writes each file to the dongle stand-in
 * between its start command, which carries the file's CRC, and its end command, the dongle's first.
 */
class FirmwareUpdateJobTest {

    /**
     * Each transfer becomes a field-to-text map. A JSON null becomes "null", hence the comparison
     * with "null" below.
     */
    private fun transfers() = Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.DEVICES}/dongle").second)
        .jsonObject["firmwareTransfers"]!!.jsonArray.map { transfer ->
            transfer.jsonObject.mapValues { it.value.jsonPrimitive.content }
        }

    /**
     * The offset is a character count taken earlier, so only newer output is searched.
     */
    private fun outputFrom(offset: Int) = RunningProgram.output.readText().drop(offset)

    private fun replug() = assertEquals(200, RunningProgram.request("POST", "${RunningProgram.DEVICES}/dongle/replug").first)

    /** Clicks "Install now" on the notice, the newest and so the top one (the toolbar hidden; the widest notice). */
    private fun installNow() {
        // With the toolbar hidden, the notice is the widest window shown.
        RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/hideda")
        Thread.sleep(1_000)
        val notice = RunningProgram.await(40_000) { ProgramWindow.shown()?.takeIf { it.second.first > 600 * ProgramWindow.scale } }
        ProgramWindow.clickFromRight(assertNotNull(notice, "no firmware notice"), 282, 52)
    }

    @Test
    fun `a newer firmware of both devices is downloaded on a dongle connect and written after Install now`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        val firmwares = File(RunningProgram.dataDir, "firmwares")
        // Emptying the directory means the files compared below must come from this download.
        // listFiles is null when the directory is absent.
        firmwares.listFiles()?.forEach { it.delete() }
        // Earlier transfers in the shared program are skipped by drop(earlier).
        val earlier = transfers().size
        val start = RunningProgram.output.readText().length
        // A replug is the dongle connect that starts the version check.
        replug()

        // Resolved against the working directory of the test run.
        val updates = File("../stubs/hosts/data/updates/firmware")
        assertNotNull(
            RunningProgram.await(timeoutMs = 40_000) {
                listOf("dongle-8.bin", "rcu-1.0.0.6.bin").takeIf { names ->
                    names.all { File(firmwares, it).readBytes().contentEquals(File(updates, it).readBytes()) }
                }
            },
            "the newer firmware of both devices was downloaded",
        )

        installNow()
        // Done once both transfers exist and the second has its end command.
        val written = RunningProgram.await(90_000) { transfers().drop(earlier).takeIf { it.size == 2 && it[1]["endCommand"] != "null" } }
        // For example, the dongle file gives start "OTAcmd" plus the printable CRC16 of its bytes,
        // and end "OTAENDcmd".
        fun expected(device: String, file: String, command: String) = mapOf(
            "device" to device, "startCommand" to "${command}cmd" + Crc16.printable(File(updates, file).readBytes()),
            "bytes" to File(updates, file).length().toString(), "endCommand" to "${command}ENDcmd",
        )
        // The dongle is written before the remote.
        assertEquals(listOf(expected("dongle", "dongle-8.bin", "OTA"), expected("remote", "rcu-1.0.0.6.bin", "OTARCU")), written)
        // the update ends (and lets the other device operations run again) after the remote's restart
        assertNotNull(RunningProgram.await(60_000) {
            outputFrom(start).takeIf { """"firmwareUpdateExecuted"""" in it }
        }, "the update did not end")
    }

    @Test
    fun `a dongle pulled out while the firmware is written ends in the failure notice`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        val start = RunningProgram.output.readText().length
        replug()
        assertNotNull(RunningProgram.await(40_000) { outputFrom(start).takeIf { "result: update available" in it } })
        installNow()
        assertNotNull(RunningProgram.await(10_000) { outputFrom(start).takeIf { "firmware transfer started" in it } })
        // Pulling the dongle mid-transfer.
        replug()
        assertNotNull(RunningProgram.await(30_000) {
            // The failure and the event name must appear on the same line.
            outputFrom(start).lines().firstOrNull { """"firmwareUpdateExecuted"""" in it && "FAILED" in it }
        }, "no failed update")
        // the dongle's own events went by while the update held it; one more connect opens the remote again
        val failed = RunningProgram.output.readText().length
        replug()
        assertNotNull(RunningProgram.await(30_000) { outputFrom(failed).takeIf { "Opening HID paired device" in it } })
    }
}
