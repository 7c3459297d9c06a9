package org.nortador.desktopapp

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.res.Strings

/**
 * J2: a second launch while the shared program runs finds it (GET /health), brings it to the front
 * (GET /bringdatofront) and exits with the other-instance status; the shared program keeps running.
 */
class SecondInstanceJobTest {

    @Test
    fun `a second launch brings the running program to the front and exits with its status`() {
        val program = RunningProgram.start()
        // Port 3513 is the shared program's own server port (the IPC tests connect there), so this
        // launch finds that program instead of serving on a port of its own.
        val second = OwnProgram(serverPort = 3513)
        val process = second.start()

        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the second launch did not end; output in ${second.output}")
        assertEquals(ExitStatus.OtherSoloInstance.status, process.exitValue())
        // The shared program logs each request it serves, so this line in its output proves the
        // second launch asked it to come to the front.
        assertNotNull(RunningProgram.await { RunningProgram.output.readText().takeIf { "GET - /bringdatofront" in it } })
        // The shared program still answers after the second launch has ended.
        assertEquals(200 to "pong", program.request("GET", "${RunningProgram.LOCAL_SERVER}/ping"))
    }
}

/**
 * J4: closing the window (the window manager's close), GET /quitda and the IPC command quit_da ask
 * for confirmation; Cancel keeps the program, Quit broadcasts "quitting" on /ipc and ends it with
 * status 0.
 */
class QuitJobTest {
    /**
     * Its own display, so that wmctrl and the dialog clicks reach only this program's windows.
     */
    private val own = OwnProgram(ownDisplay = true)

    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `quit asks first, broadcasts on ipc and exits`() {
        val process = own.start()
        assertTrue(own.awaitPing(), "no answer to GET /ping; output in ${own.output}")

        own.closeWindow("Nortador")
        own.clickInDialog(QUIT_DIALOG, CANCEL)
        assertTrue(own.awaitGone(QUIT_DIALOG), "the confirmation stayed after Cancel")
        // /quitda answers 200 while the confirmation is still open; the dialog is then cancelled
        // like the one from the close.
        assertEquals(200, own.request("/quitda").first)
        own.clickInDialog(QUIT_DIALOG, CANCEL)
        assertTrue(own.awaitGone(QUIT_DIALOG), "the confirmation stayed after Cancel")
        assertEquals(200 to "pong", own.request("/ping"))

        // The listener adds from the WebSocket's thread while the test reads here, hence a list
        // safe for both.
        val received = CopyOnWriteArrayList<String>()
        // Connected before quit_da is sent, so that the "quitting" broadcast is not missed.
        val ipc = own.ipc(received)
        ipc.sendText("""{"command": "quit_da"}""", true).join()
        own.clickInDialog(QUIT_DIALOG, QUIT)

        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not end; output in ${own.output}")
        assertEquals(0, process.exitValue())
        assertTrue(received.any { """"quitting"""" in it }, "no quitting broadcast on /ipc: $received")
    }

    private companion object {
        /**
         * Dialog sizes in pixels, matched exactly by awaitDialog and awaitGone; the points are
         * offsets inside the dialog of that size.
         */
        val QUIT_DIALOG = 368 to 274
        val CANCEL = 245 to 174
        val QUIT = 111 to 174
    }
}

/**
 * J3: the toolbar's Account menu, Change region: saving the region already set ends the flow; the
 * other region, Save and Proceed (not logged in, so no logout) end the program, which starts again
 * in the new region and its locale.
 */
class ChangeRegionJobTest {
    private val own = OwnProgram(ownDisplay = true)

    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `change region from the toolbar menu restarts the program in the other region`() {
        val process = own.start()
        assertTrue(own.awaitPing(), "no answer to GET /ping; output in ${own.output}")

        openChangeRegion()
        own.clickInDialog(REGION_DIALOG, SAVE)
        assertTrue(own.awaitGone(REGION_DIALOG), "the region dialog stayed after Save")
        // Null after 3 s means no window of the confirmation's size showed: saving the region
        // already set asks nothing.
        assertNull(own.awaitDialog(timeoutMs = 3_000) { it == CONFIRMATION_DIALOG }, "a confirmation for the region set")

        openChangeRegion()
        own.clickInDialog(REGION_DIALOG, REGION_LIST)
        own.clickInDialog(REGION_POPUP, OTHER_REGION)
        own.clickInDialog(REGION_DIALOG, SAVE)
        own.clickInDialog(CONFIRMATION_DIALOG, PROCEED)

        // The program ends and starts again as another process, so after the end the ping comes
        // from the restarted one.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the program did not end; output in ${own.output}")
        assertTrue(own.awaitPing(), "the program did not come back; output in ${own.output}")
        // start() wrote USA and en-US, so UK and en-GB can only come from the saved change.
        assertTrue(""""region":"UK","locale":"en-GB"""" in own.preferences.readText(), own.preferences.readText())
    }

    /** Shows the toolbar, opens its Account menu (the rightmost button) and clicks Change region. */
    private fun openChangeRegion() {
        assertEquals(200, own.request("/bringdatofront").first)
        // Screen points on the 1920-wide display of startDisplay: the Account button is 64 px from
        // the right edge.
        own.clickOnScreen(1920 - 64, 52)
        own.clickOnScreen(1920 - 134, 229)
    }

    private companion object {
        val REGION_DIALOG = 368 to 326
        val REGION_LIST = 183 to 167
        val SAVE = 183 to 227
        val REGION_POPUP = 256 to 103
        val OTHER_REGION = 70 to 76 // the region set is listed first
        val CONFIRMATION_DIALOG = 368 to 292
        val PROCEED = 118 to 193
    }
}

/**
 * J45: a start without a browser (no xdg-open on PATH) fails to open the login page; the uncaught
 * exception shows the crash dialog, and closing it ends the program with the unhandled-exception
 * status and starts it again with --crashed, which skips the splash.
 */
class CrashJobTest {
    private val own = OwnProgram(withBrowser = false)

    @AfterTest
    fun stop() = own.stop()

    @Test
    fun `an uncaught exception shows the crash dialog and restarts with crashed`() {
        val process = own.start()
        // Kept to tell the restarted process from this one.
        val firstPid = process.pid()
        // the crash dialog (an alert, its Close button at the lower right)
        val crashDialog = own.awaitDialog(Strings.DIALOG_FATAL_ERROR_TITLE) { it.first > 100 && it.second > 50 }
        assertNotNull(crashDialog, "no crash dialog; output in ${own.output}")
        val (width, height) = crashDialog.second
        // Up to 12 clicks on Close, each after a 5 s wait (about a minute in all), stopping once
        // the process has ended.
        repeat(12) { if (process.isAlive) own.clickAt(crashDialog.first, width - 54, height - 24, waitMs = 5_000) }

        assertTrue(process.waitFor(10, TimeUnit.SECONDS), "the program did not end; output in ${own.output}")
        assertEquals(ExitStatus.UnhandledException.status, process.exitValue())
        assertTrue(own.awaitPing(), "the program did not come back; output in ${own.output}")
        // The restarted program is not a child this test holds, so its pid comes from the program
        // itself.
        val pid = own.request("/getdapid").second.trim().toLong()
        assertTrue(pid != firstPid)
        // /proc/<pid>/cmdline holds the arguments separated by NUL characters (Linux only).
        val commandLine = File("/proc/$pid/cmdline").readText().split('\u0000')
        // Exactly one --crashed: the restart adds it once and does not repeat it.
        assertEquals(1, commandLine.count { it == "--crashed" })
        assertTrue("The app has been restarted, probably due to a crash" in own.output.readText())
    }
}

/**
 * The program started the way RunningProgram starts it (settings copied from there), in its own
 * data directory, on its own local server and devices ports unless told otherwise, for jobs that end
 * or restart it. Needs the stand-in hosts, which RunningProgram.start() brings up. With [ownDisplay]
 * it runs on an X display of its own (1920x1080) with the openbox window manager and a tray host;
 * [env] adds settings (e.g. nortador_... config overrides).
 */
internal class OwnProgram(
    private val serverPort: Int = 3613,
    private val withBrowser: Boolean = true,
    private val ownDisplay: Boolean = false,
    private val env: Map<String, String> = emptyMap(),
) {
    /**
     * One temp directory per instance holds the output, the data directory and the opened-URL
     * list, so instances never share state.
     */
    private val work = Files.createTempDirectory("own-program").toFile()
    val output = File(work, "program-output.txt")
    val preferences = File(work, "data/nortador-desktop/${PreferencesFileStorage.PREFERENCES_FILE_NAME}")
    private var process: Process? = null
    private val server = "http://localhost:$serverPort"
    /**
     * The test's own display unless startDisplay replaces it with a new one.
     */
    private var display = System.getenv("DISPLAY")
    private val displayProcesses = mutableListOf<Process>()

    fun start(): Process {
        // assumeTrue skips the test, rather than failing it, where the tools are missing.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (run under xvfb-run)")
        assumeTrue(runCatching { ProcessBuilder("xdotool", "version").start().waitFor() == 0 }.getOrDefault(false), "needs xdotool")
        // Reading trayHost starts the shared tray host on first use only.
        if (ownDisplay) startDisplay() else trayHost
        RunningProgram.start()
        preferences.parentFile.mkdirs()
        // Every start begins in region USA with locale en-US, whatever an earlier run saved.
        preferences.writeText("""{"region":"USA","locale":"en-US"}""")
        val root = File("..").canonicalFile
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The same Java and class path as the tests, so main() is the code under test.
        val started = ProcessBuilder(
            java, "-Dnortador.devices=stand-ins", "-Dnortador.devices.port=47200",
            "-Djavax.net.ssl.trustStore=${File(RunningProgram.dataHome.parentFile, "hosts/truststore.p12")}",
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12",
            "-Daws.endpointUrlCognitoIdentity=http://localhost:4704", "-Daws.endpointUrlS3=http://127.0.0.1:4704",
            "-Daws.endpointUrlCloudWatchLogs=http://localhost:4704",
            "-cp", System.getProperty("java.class.path"), "org.nortador.desktopapp.MainKt",
        ).apply {
            // The preferences path above lies under this data directory.
            environment()["XDG_DATA_HOME"] = File(work, "data").path
            environment()["DISPLAY"] = display
            environment()["nortador_serverPort"] = serverPort.toString()
            // stubs/browser comes first on PATH so its opener is found before any other; without
            // it none is on PATH.
            environment()["PATH"] =
                if (withBrowser) "${File(root, "stubs/browser")}:${System.getenv("PATH")}" else System.getenv("PATH")
            environment()["NORTADOR_OPENED_URLS"] = File(work, "opened-urls.txt").path
            environment()["NORTADOR_MICROPHONE_WAV"] = File(root, "stubs/libs/data/roll-a-dice.wav").path
            // Added last, so [env] overrides the settings above.
            environment().putAll(env)
        }.redirectErrorStream(true).redirectOutput(output).start()
        process = started
        return started
    }

    /** Ends the program and a restarted one. */
    fun stop() {
        // A restarted program is not [process], so it is found by the pid it reports; when nothing
        // answers this step is skipped.
        runCatching { request("/getdapid").second.trim().toLong() }.getOrNull()
            ?.let { pid -> ProcessHandle.of(pid).orElse(null)?.let { it.destroy(); it.onExit().get(20, TimeUnit.SECONDS) } }
        process?.let { started ->
            started.descendants().forEach { it.destroy() }
            started.destroy()
            if (!started.waitFor(20, TimeUnit.SECONDS)) started.destroyForcibly()
        }
        // Reversed, so the tray host and openbox end before the Xvfb they run on.
        displayProcesses.reversed().forEach { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
    }

    private fun startDisplay() {
        assumeTrue(listOf("Xvfb", "openbox", "wmctrl").all { tool ->
            runCatching { ProcessBuilder("sh", "-c", "command -v $tool").start().waitFor() == 0 }.getOrDefault(false)
        }, "needs Xvfb, openbox and wmctrl")
        // -displayfd 1 makes Xvfb print its display number on stdout once it is ready, so the
        // readLine below also waits for it.
        val xvfb = ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1920x1080x24", "-nolisten", "tcp")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        displayProcesses += xvfb
        display = ":" + xvfb.inputStream.bufferedReader().readLine().trim()
        for (command in listOf(listOf("openbox"), listOf("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--SetDockType", "true"))) {
            displayProcesses += ProcessBuilder(command).apply { environment()["DISPLAY"] = display }
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // A second for each to take the display before the next one starts.
            Thread.sleep(1_000)
        }
    }

    private companion object {
        /** A tray host on the X display (as .ci/start runs), for the program's tray icon; once per test run. */
        val trayHost: Process? by lazy {
            runCatching {
                ProcessBuilder("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--SetDockType", "true")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                    .also { tray -> Runtime.getRuntime().addShutdownHook(Thread { tray.destroy() }); Thread.sleep(1_000) }
            }.getOrNull()
        }
    }

    fun request(path: String): Pair<Int, String> = RunningProgram.request("GET", "$server$path")

    /**
     * Up to 180 s, for a start, or a restart after a crash or region change.
     */
    fun awaitPing(): Boolean =
        RunningProgram.await(180_000) { request("/ping").takeIf { it == 200 to "pong" } } != null

    /** A text WebSocket on /ipc whose received messages go to [received]. */
    fun ipc(received: MutableList<String>): WebSocket =
        HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:$serverPort/ipc"), object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    received.add(data.toString())
                    // The default Listener requests the next message; without that no further text
                    // would arrive.
                    return super.onText(webSocket, data, last)
                }
            }).join()

    fun xdotool(vararg args: String): String {
        val run = ProcessBuilder("xdotool", *args).apply { environment()["DISPLAY"] = display }.redirectErrorStream(true).start()
        // The output is read to its end before waitFor, so a full pipe cannot hold xdotool.
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    /** The program's visible windows and their sizes. */
    private fun windows(name: String = ""): Map<String, Pair<Int, Int>> {
        val pid = process?.pid() ?: return emptyMap()
        // Anchored, so only a window titled exactly [name] matches.
        val byName = if (name.isEmpty()) arrayOf() else arrayOf("--name", "^$name$")
        return xdotool("search", "--all", "--onlyvisible", "--pid", pid.toString(), *byName).lines().filter { it.isNotBlank() }
            .associateWith { window ->
                val geometry = Regex("""Geometry: (\d+)x(\d+)""").find(xdotool("getwindowgeometry", window))
                // A window whose geometry cannot be read counts as 0x0 and fits no real size.
                geometry?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() } ?: (0 to 0)
            }
    }

    /** The first window of the program titled [name] whose size [fits] and that size, once it shows. */
    fun awaitDialog(name: String = "", timeoutMs: Long = 180_000, fits: (Pair<Int, Int>) -> Boolean): Pair<String, Pair<Int, Int>>? =
        RunningProgram.await(timeoutMs) { windows(name).entries.firstOrNull { fits(it.value) }?.toPair() }

    /**
     * Gone means no visible window of exactly that size within 10 s.
     */
    fun awaitGone(size: Pair<Int, Int>): Boolean =
        RunningProgram.await(10_000) { windows().values.none { it == size }.takeIf { it } } != null

    fun clickAt(window: String, x: Int, y: Int, waitMs: Long = 1_500) {
        // The wait lets the window draw before the click.
        Thread.sleep(waitMs)
        // With --window the point is relative to that window.
        xdotool("mousemove", "--window", window, x.toString(), y.toString(), "click", "1")
    }

    /** Clicks at [x], [y] of the screen. */
    fun clickOnScreen(x: Int, y: Int, waitMs: Long = 1_500) {
        Thread.sleep(waitMs)
        xdotool("mousemove", x.toString(), y.toString(), "click", "1")
    }

    /** Asks the window manager to close the program's window titled [title], as its close button does. */
    fun closeWindow(title: String) {
        // -F matches the title exactly; -c asks the window to close gracefully instead of killing
        // it.
        ProcessBuilder("wmctrl", "-F", "-c", title).apply { environment()["DISPLAY"] = display }.start().waitFor()
    }

    /** The text on the program's clipboard, read by a small Java program on its display. */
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
        // A separate JVM on the program's display, which can differ from the test's; java runs the
        // single source file directly.
        val run = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, source.path)
            .apply { environment()["DISPLAY"] = display }.start()
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    fun screenText(): String = ProgramWindow.screenText(display)

    /** Clicks at [at] inside the program's dialog of [size]. */
    fun clickInDialog(size: Pair<Int, Int>, at: Pair<Int, Int>) {
        // assertNotNull hands back the found dialog as non-null.
        val dialog = assertNotNull(awaitDialog { it == size }, "no dialog of $size; output in $output")
        clickAt(dialog.first, at.first, at.second)
    }
}
