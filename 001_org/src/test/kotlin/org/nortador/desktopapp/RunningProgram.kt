package org.nortador.desktopapp

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

/**
 * The program as the README's start command runs it, shared by the job tests of one test run: the
 * host stand-ins of stubs/hosts in this JVM, a tray host (trayer, where installed) on the X display
 * (xvfb-run), then main() in its own JVM there with the device, microphone, browser, trust-store and
 * AWS settings of .ci/start. Its data directory
 * is a fresh one whose preferences already hold a region, so no first-run dialog waits for a choice.
 * Started on first use, stopped when the test JVM ends.
 */
object RunningProgram {
    const val LOCAL_SERVER = "http://localhost:3513"
    const val CONTROL = "http://localhost:4700"
    const val DEVICES = "http://127.0.0.1:47100"

    /**
     * The stubs paths are taken from the parent of the working directory, so the tests must run
     * from a directory one level below the root.
     */
    private val root = File("..").canonicalFile
    /**
     * A fresh directory per test JVM, so data, opened URLs and output never carry over between
     * runs.
     */
    private val work = Files.createTempDirectory("running-program").toFile()
    val dataHome = File(work, "data")
    val dataDir = File(dataHome, "nortador-desktop")
    val openedUrls = File(work, "opened-urls.txt")
    val output = File(work, "program-output.txt")
    private var process: Process? = null

    /** Starts the stand-ins and the program once; skips the calling test where there is no X display. */
    @Synchronized
    fun start(): RunningProgram {
        // Checked before the started check, so every caller without a display is skipped, not only
        // the first.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (run under xvfb-run)")
        // Later calls return the running program at once, but fail if its process has ended, so
        // tests do not wait on a dead program.
        process?.let { check(it.isAlive) { "the program has ended; its output is in $output" }; return this }
        startHosts()
        startTrayHost()
        dataDir.mkdirs()
        File(dataDir, PreferencesFileStorage.PREFERENCES_FILE_NAME).writeText("""{"region":"USA","locale":"en-US"}""")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(
            java, "-Dnortador.devices=stand-ins",
            "-Djavax.net.ssl.trustStore=${File(work, "hosts/truststore.p12")}",
            "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12",
            "-Daws.endpointUrlCognitoIdentity=http://localhost:4704", "-Daws.endpointUrlS3=http://127.0.0.1:4704",
            "-Daws.endpointUrlCloudWatchLogs=http://localhost:4704",
            "-Dcom.amazonaws.regions.RegionUtils.fileOverride=${File(root, "stubs/hosts/data/aws/regions.xml")}",
            "-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://localhost:4704",
            "-cp", System.getProperty("java.class.path"), "org.nortador.desktopapp.MainKt",
        ).apply {
            environment()["XDG_DATA_HOME"] = dataHome.path
            environment()["PATH"] = "${File(root, "stubs/browser")}:${System.getenv("PATH")}"
            environment()["NORTADOR_OPENED_URLS"] = openedUrls.path
            environment()["NORTADOR_MICROPHONE_WAV"] = File(root, "stubs/libs/data/roll-a-dice.wav").path
        }.redirectErrorStream(true).redirectOutput(output).start()
        // Set before the ping wait, so the shutdown hook and later start calls see the process
        // even when the wait fails.
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { stop(started) })
        // Waits up to 180 s, and gives up early if the process ends.
        check(awaitOk("$LOCAL_SERVER/ping", started)) { "no answer to GET /ping; program output in $output" }
        return this
    }

    private fun startHosts() {
        System.setProperty("stubs.hosts.data", File(root, "stubs/hosts/data").path)
        System.setProperty("stubs.hosts.work", File(work, "hosts").path)
        Thread({ org.nortador.stubs.hosts.main() }, "stand-in hosts").apply { isDaemon = true }.start()
        // There is no process to watch here, so only the timeout ends the wait.
        check(awaitOk("$CONTROL/", null)) { "the stand-in hosts did not start" }
    }

    private fun startTrayHost() {
        // trayer is optional; where it cannot start, the program runs without a tray host.
        val tray = runCatching {
            ProcessBuilder("trayer", "--edge", "top", "--align", "right", "--widthtype", "request", "--SetDockType", "true")
                .redirectErrorStream(true).redirectOutput(File(work, "trayer-output.txt")).start()
        }.getOrNull() ?: return
        Runtime.getRuntime().addShutdownHook(Thread { tray.destroy() })
        // Gives the tray host time to come up before the program starts.
        Thread.sleep(1_000)
    }

    private fun stop(started: Process) {
        // Descendants are stopped first, so processes the program started do not outlive it. The
        // program then gets 20 s to exit before a forced kill.
        started.descendants().forEach { it.destroy() }
        started.destroy()
        if (!started.waitFor(20, TimeUnit.SECONDS)) started.destroyForcibly()
    }

    private fun awaitOk(url: String, alive: Process?, timeoutMs: Long = 180_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // Keeps polling when alive is null, and stops once a watched process has ended.
        while (System.currentTimeMillis() < end && alive?.isAlive != false) {
            // A connection error counts as not ready yet.
            if (runCatching { request("GET", url).first == 200 }.getOrDefault(false)) return true
            Thread.sleep(1_000)
        }
        return false
    }

    /** One HTTP request; answers the status code and the body. */
    fun request(method: String, url: String, body: String? = null): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 2_000
        connection.readTimeout = 15_000
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws from inputStream on 4xx and 5xx, so those bodies come from
        // errorStream, which may be null.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    /** Polls [probe] until it answers non-null, up to [timeoutMs]. */
    fun <T : Any> await(timeoutMs: Long = 30_000, probe: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // A probe that throws counts as "not yet", so it may run before the window or server
            // exists.
            runCatching(probe).getOrNull()?.let { return it }
            Thread.sleep(500)
        }
        return null
    }
}
