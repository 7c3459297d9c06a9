package org.nortador.desktopapp

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.res.Strings

/**
 * J10: GET /openaboutda and the IPC command open_about_da show the support information dialog; its
 * copy button puts the text on the clipboard and Close ends it. The dialog closes when it loses the
 * focus, so the program runs on its own X display with a window manager (openbox), where the dialog
 * keeps the focus it is given; the stand-in hosts are the shared ones.
 */
class SupportInformationJobTest {
    private val display = OwnDisplay()

    @AfterTest
    fun stop() = display.stop()

    @Test
    fun `the support information dialog opens from the local server and IPC and copies its text`() {
        RunningProgram.start()
        display.start()
        assertTrue(display.awaitPing(), "no answer to GET /ping; output in ${display.output}")

        assertEquals(200, display.request("/openaboutda").first)
        val dialog = assertNotNull(display.awaitWindow(Strings.SUPPORT_INFORMATION), "no dialog; output in ${display.output}")
        display.click(dialog, 527, 29) // the copy button at the text's top right
        val copied = assertNotNull(RunningProgram.await { display.clipboard().takeIf { "DesktopAppId:" in it } })
        assertTrue("Region: USA" in copied && "HTTP Server started: TRUE" in copied, copied)
        display.click(dialog, 530, 210) // Close
        assertTrue(display.awaitNoWindow(Strings.SUPPORT_INFORMATION), "the dialog stayed after Close")

        val ipc = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:${OwnDisplay.PORT}/ipc"), object : WebSocket.Listener {}).get(10, TimeUnit.SECONDS)
        ipc.sendText("""{"command": "open_about_da"}""", true).get(10, TimeUnit.SECONDS)
        assertNotNull(display.awaitWindow(Strings.SUPPORT_INFORMATION), "no dialog after open_about_da")
        ipc.abort()
    }
}

/**
 * A program process (settings as RunningProgram's) on its own Xvfb display with openbox, its own
 * data directory, local server port and devices port.
 */
private class OwnDisplay {
    private val work = Files.createTempDirectory("own-display").toFile()
    val output = File(work, "program-output.txt")
    private val started = mutableListOf<Process>()
    private var display = ""

    fun start() {
        assumeTrue(listOf("Xvfb", "openbox", "xdotool").all { tool ->
            runCatching { ProcessBuilder("sh", "-c", "command -v $tool").start().waitFor() == 0 }.getOrDefault(false)
        }, "needs Xvfb, openbox and xdotool")
        // Xvfb writes the number of the display it took to descriptor 3
        val xvfb = ProcessBuilder("sh", "-c", "exec Xvfb -displayfd 3 -screen 0 1920x1080x24 -nolisten tcp 3>&1 >/dev/null 2>&1").start()
        started += xvfb
        display = ":" + xvfb.inputStream.bufferedReader().readLine().trim()
        started += x("openbox").redirectOutput(File(work, "openbox-output.txt")).redirectErrorStream(true).start()
        val root = File("..").canonicalFile
        val preferences = File(work, "data/nortador-desktop/${PreferencesFileStorage.PREFERENCES_FILE_NAME}")
        preferences.parentFile.mkdirs()
        preferences.writeText("""{"region":"USA","locale":"en-US"}""")
        started += x(
            File(System.getProperty("java.home"), "bin/java").path, "-Dnortador.devices=stand-ins", "-Dnortador.devices.port=47300",
            "-Djavax.net.ssl.trustStore=${File(RunningProgram.dataHome.parentFile, "hosts/truststore.p12")}",
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12",
            "-Daws.endpointUrlCognitoIdentity=http://localhost:4704", "-Daws.endpointUrlS3=http://127.0.0.1:4704",
            "-Daws.endpointUrlCloudWatchLogs=http://localhost:4704",
            "-cp", System.getProperty("java.class.path"), "org.nortador.desktopapp.MainKt",
        ).apply {
            environment()["XDG_DATA_HOME"] = File(work, "data").path
            environment()["nortador_serverPort"] = PORT.toString()
            environment()["PATH"] = "${File(root, "stubs/browser")}:${System.getenv("PATH")}"
            environment()["NORTADOR_OPENED_URLS"] = File(work, "opened-urls.txt").path
            environment()["NORTADOR_MICROPHONE_WAV"] = File(root, "stubs/libs/data/roll-a-dice.wav").path
        }.redirectErrorStream(true).redirectOutput(output).start()
    }

    /** A command on this display. */
    private fun x(vararg command: String) = ProcessBuilder(*command).apply {
        environment()["DISPLAY"] = display
        environment().remove("XAUTHORITY")
    }

    fun stop() {
        started.asReversed().forEach { process ->
            process.descendants().forEach { it.destroy() }
            process.destroy()
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        }
    }

    fun request(path: String) = RunningProgram.request("GET", "http://localhost:$PORT$path")

    fun awaitPing(): Boolean = RunningProgram.await(180_000) { request("/ping").takeIf { it == 200 to "pong" } } != null

    private fun xdotool(vararg args: String): String {
        val run = x("xdotool", *args).redirectErrorStream(true).start()
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    private fun window(name: String): String? =
        xdotool("search", "--onlyvisible", "--name", "^$name$").lines().firstOrNull { it.isNotBlank() }

    fun awaitWindow(name: String): String? = RunningProgram.await(30_000) { window(name) }

    fun awaitNoWindow(name: String): Boolean = RunningProgram.await(10_000) { (window(name) == null).takeIf { it } } != null

    fun click(window: String, x: Int, y: Int) {
        Thread.sleep(1_000)
        xdotool("mousemove", "--window", window, x.toString(), y.toString(), "click", "1")
    }

    /** The text on this display's clipboard, read by a small Java program there. */
    fun clipboard(): String {
        val source = File(work, "Clipboard.java")
        source.writeText(
            """
            public class Clipboard {
                public static void main(String[] args) throws Exception {
                    System.out.print(java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(java.awt.datatransfer.DataFlavor.stringFlavor));
                }
            }
            """.trimIndent()
        )
        val run = x(File(System.getProperty("java.home"), "bin/java").path, source.path).start()
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    companion object {
        const val PORT = 3713
    }
}
