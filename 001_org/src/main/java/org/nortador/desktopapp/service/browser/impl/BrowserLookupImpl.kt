/*
 * Works out which browser is connected to this app and which profile it last used. lookupType asks
 * the OS which process holds the TCP port (netstat on Windows, lsof elsewhere), has a platform
 * parser pull a pid from that text, then matches the process's command path against the known
 * browser applications. lookupProfile works on its own: it reads the browser's local-state JSON
 * file and takes the first last-active profile name. A missing pid, process or profile file yields
 * UNDEFINED or null.
 */
package org.nortador.desktopapp.service.browser.impl

import com.lordcodes.turtle.shellRun
import com.lordcodes.turtle.ShellRunException
import com.nfeld.jsonpathkt.JsonPath
import com.nfeld.jsonpathkt.extension.read
import java.nio.file.Files
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.storage.BrowserType

class BrowserLookupImpl(
    private val browserApplications: BrowserApplications,
    private val hostOs: OS
): BrowserLookup {

    /**
     * Only the first entry of profile.last_active_profiles is read, so when several profiles are
     * active the others are ignored.
     */
    private val jsonQuery = "$.profile.last_active_profiles[0]"
    private val logger = KotlinLogging.logger {}

    override suspend fun lookupType(): BrowserType {
        val pid = getPid() ?: return BrowserType.UNDEFINED
        logger.debug { "Browser connection found with pid: $pid"}

        // Stays UNDEFINED when no running process has this pid or its command matches no known
        // browser.
        var browserType = BrowserType.UNDEFINED
        // Pids are compared as text because the parsers return the pid as a string.
        ProcessHandle.allProcesses()
            .filter { it.pid().toString() == pid }
            .findFirst()
            .ifPresent { process ->
                val cmd = process.info().command().get()
                logger.debug { "Process found with pid: $pid " }
                logger.debug { "Browser cmd being used: $cmd " }
                browserType = browserApplications.getBrowserFromCmd(cmd)?.type ?: BrowserType.UNDEFINED
            }

        return browserType
    }

    override suspend fun lookupProfile(type: BrowserType): String? {
        val app = browserApplications.getBrowserFromType(type)
        val profileFile = app.profileFileLocation
        // A browser with no known profile file, or whose file is absent, yields null rather than
        // an error.
        if (profileFile == null || !Files.exists(profileFile)) {
            return null
        }

        val localState = profileFile.readText()
        val json = JsonPath.parse(localState) ?: return null
        val result = json.read<String>(jsonQuery)

        return result
    }

    // Finds the process holding a TCP connection on port 3513
    private suspend fun getPid(): String? {
        val output = if (hostOs.isWindows()) {
            // Starting a process blocks, so it runs on the IO dispatcher; netstat -aonp tcp lists
            // every TCP socket with its owning pid, not just port 3513.
            val process = withContext(Dispatchers.IO) {
                ProcessBuilder("netstat", "-aonp", "tcp")
                    .redirectOutput(
                        ProcessBuilder.Redirect.PIPE,
                    ).redirectError(ProcessBuilder.Redirect.PIPE)
                    .start()
            }
            retrieveOutput(process)
        } else {
            // lsof already limits its output to port 3513.
            shellRun(command = "lsof", arguments = listOf("-i", "tcp:3513"))
        }
        logger.debug { "Processes found:" }
        logger.debug { output }
        return processOutput(output)
    }

    private fun processOutput(output: String): String? {
        // Empty output means no pid; otherwise the lines go to the parser matching the netstat or
        // lsof format.
        return if (output.isNotEmpty()) {
            val lines = output.lines().toTypedArray()
            if (hostOs.isWindows()) {
                WindowsProcessParser().process(lines)
            } else {
                DefaultProcessParser().process(lines)
            }
        } else null
    }

    private fun retrieveOutput(process: Process): String {
        // The whole stdout is read to end of stream, then the process is waited on, since the
        // stream can close before the process has fully exited.
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        val exitCode = process.waitFor()
        // A nonzero netstat exit becomes a ShellRunException carrying stderr, so callers of
        // lookupType see the failure.
        if (exitCode != 0) {
            val errorMessage = process.errorStream.bufferedReader().use { it.readText() }.trim()
            throw ShellRunException(exitCode, errorMessage)
        }

        return output
    }
}
