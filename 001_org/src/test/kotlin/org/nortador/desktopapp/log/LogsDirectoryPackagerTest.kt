package org.nortador.desktopapp.log

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals

/** J37's zip: the logs folder under logs/ with its subfolders, and only the app's crash reports under crashes/. */
class LogsDirectoryPackagerTest {

    @Test
    fun `logs keep their folders and only the app's crash reports are packed`() {
        val root = Files.createTempDirectory("packager").toFile()
        val logs = File(root, "logs").apply { mkdirs() }
        File(logs, "desktopapp.log").writeText("one")
        // Subfolders of logs are kept in the zip paths.
        File(logs, "old/desktopapp.1.log").apply { parentFile.mkdirs() }.writeText("two")
        val crashes = File(root, "crashes").apply { mkdirs() }
        // Both app crash reports are packed; OtherApp's is left out.
        File(crashes, "Nortador Origin-2026-01-01.ips").writeText("crash")
        File(crashes, "mm-desktop_2026.ips").writeText("crash")
        File(crashes, "OtherApp-2026.ips").writeText("other")

        val zip = File(root, "out.zip")
        // Logs are packed under logs/ and crash reports under crashes/.
        LogsDirectoryPackager(logs.path, crashes.path).zipLogs(zip)

        // The entry names are sorted so the check does not depend on zip order.
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name }.sorted() }
        assertEquals(
            listOf(
                "crashes/Nortador Origin-2026-01-01.ips", "crashes/mm-desktop_2026.ips",
                "logs/desktopapp.log", "logs/old/desktopapp.1.log",
            ),
            names
        )
    }
}
