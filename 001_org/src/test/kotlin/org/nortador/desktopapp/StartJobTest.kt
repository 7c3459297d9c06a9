package org.nortador.desktopapp

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

/**
 * J1: main() started in its own JVM on the X display (xvfb-run) comes up to the local HTTP server,
 * which answers GET /ping. The data directory is a fresh one whose preferences already hold a
 * region, so the first-run region dialog does not wait for a choice.
 */
class StartJobTest {

    @Test
    fun `the program started under Xvfb answers ping`() {
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (run under xvfb-run)")

        // AppDataDirectory takes the user data directory of appName (appConfig.properties) under
        // XDG_DATA_HOME.
        val dataHome = Files.createTempDirectory("start-job").toFile()
        val dataDir = File(dataHome, "nortador-desktop").apply { mkdirs() }
        File(dataDir, PreferencesFileStorage.PREFERENCES_FILE_NAME)
            .writeText("""{"region":"USA","locale":"en-US"}""")
        val output = File(dataHome, "program-output.txt")

        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "org.nortador.desktopapp.MainKt")
            .apply { environment()["XDG_DATA_HOME"] = dataHome.path }
            .redirectErrorStream(true)
            .redirectOutput(output)
            .start()
        try {
            val answer = awaitPing(process, timeoutMs = 180_000)
            assertEquals("pong", answer, "GET /ping; program output in $output")
        } finally {
            process.descendants().forEach { it.destroy() }
            process.destroy()
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    private fun awaitPing(process: Process, timeoutMs: Long): String? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end && process.isAlive) {
            runCatching {
                val connection = URI("http://localhost:3513/ping").toURL().openConnection() as HttpURLConnection
                connection.connectTimeout = 1_000
                connection.readTimeout = 5_000
                if (connection.responseCode == 200) return connection.inputStream.bufferedReader().readText()
            }
            Thread.sleep(1_000)
        }
        return null
    }
}
