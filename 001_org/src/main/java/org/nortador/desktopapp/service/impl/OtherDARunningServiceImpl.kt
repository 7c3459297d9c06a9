/*
 * Detects whether another instance of the desktop app is running and can ask it to come to the
 * front. On Windows a named mutex is claimed once, when the object is built, and held until
 * shutdown. The port checks use netstat on Windows, lsof on macOS and a TCP connect on Linux, and
 * any failure counts as not in use. The HTTP checks call the local server at the configured host
 * and port.
 */
package org.nortador.desktopapp.service.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.StopRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import com.lordcodes.turtle.ShellRunException
import com.lordcodes.turtle.shellRun
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.OtherDARunningService

private val MUTEX = "NortadorMindOrigin"

@Suppress("TooManyFunctions")
class OtherDARunningServiceImpl(
    private val config: AppConfig,
    private val httpClient: HttpClient
) : OtherDARunningService {
    val logger = KotlinLogging.logger { }
    private val host = "http://${config.serverHost}:${config.serverPort}"
    /**
     * Evaluated once, at construction, and only Windows uses the mutex: every other OS reports
     * false. CreateMutex with initial ownership still returns a handle when the name already
     * exists, so GetLastError decides the case.
     */
    override val isMutexOwnedByAnotherInstance: Boolean = if (HostOS.hostOs == OS.Windows) {
        val mutex = Kernel32.INSTANCE.CreateMutex(null, true, MUTEX)
        if (mutex != null) {
            when (val error = Kernel32.INSTANCE.GetLastError()) {
                WinError.ERROR_SUCCESS -> {
                    // Ownership is released and the handle closed only when the JVM shuts down, so
                    // the mutex lasts as long as this process.
                    Runtime.getRuntime().addShutdownHook(Thread {
                        Kernel32.INSTANCE.ReleaseMutex(mutex)
                        Kernel32.INSTANCE.CloseHandle(mutex)
                    })
                    logger.info { "Mutex acquired" }
                    false
                }
                // the mutex is already owned by another instance
                WinError.ERROR_ALREADY_EXISTS -> {
                    logger.error { "Mutex acquired by another instance" }
                    true
                }
                else -> {
                    logger.error { "Unexpected error while acquiring mutex $error" }
                    // Any other error is logged but treated as no other instance, so startup goes
                    // on.
                    false
                }
            }
        } else {
            logger.error { "Failed to create mutex" }
            false
        }
    } else {
        false
    }

    override suspend fun isNortadorPortInUse(): Boolean = when (HostOS.hostOs) {
        OS.Windows -> isNortadorPortInUseWindows()
        OS.MacOS -> isNortadorPortInUseMacOS()
        OS.Linux -> isNortadorPortInUseLinux()
    }

    private suspend fun isNortadorPortInUseWindows(): Boolean = runCatching {
        val commandResult = withContext(Dispatchers.IO) {
            val process = ProcessBuilder("netstat" , "-aon", "-p", "tcp")
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
            // The output is read fully before waitFor, so a full pipe buffer cannot leave netstat
            // blocked while this thread waits for it to end.
            val result = process.inputStream.bufferedReader().use { it.readText() }
            // Order of calls is important
            if(process.waitFor() != 0) null else result
        } ?: return@runCatching false

        // Skip the netstat header lines
        for (applicationEntry in commandResult.lines().toTypedArray().copyOfRange(4, commandResult.lines().size)) {
            val rowComponents = applicationEntry.split("""\s+""".toRegex())
            if (rowComponents.size >= 5) {
                // Matches the literal port 3513 as a substring of the local address, not
                // config.serverPort.
                if (rowComponents[2].contains(":3513")
                    && rowComponents[4].contains("LISTENING")) {
                    return@runCatching true
                }
            }
        }
        return@runCatching false
    }.getOrDefault(false)

    private fun isNortadorPortInUseMacOS(): Boolean = runCatching {
        return try {
            // A non-blank output means a process listens on the port
            shellRun(command = "lsof", arguments = listOf("-nP", "-i", "tcp:3513", "-sTCP:LISTEN", "-t")).isNotBlank()
        } catch (e: ShellRunException) {
            // lsof exits with code 1 when no process listens on the port, so this is not logged
            if (e.exitCode != PORT_NOT_FOUND_EXIT_CODE) {
                logger.error(e) { "Error checking if Nortador port is in use: error code = ${e.exitCode}, output = ${e.errorText}" }
            }
            false
        }
    }.getOrDefault(false)

    /**
     * A connection accepted on the configured server address means a process listens on the port.
     */
    private suspend fun isNortadorPortInUseLinux(): Boolean = withContext(Dispatchers.IO) {
        // Any connect failure, including a refusal or the PORT_CHECK_TIMEOUT_MS timeout, counts as
        // not in use; use closes the socket on both paths.
        runCatching {
            Socket().use { it.connect(InetSocketAddress(config.serverHost, config.serverPort), PORT_CHECK_TIMEOUT_MS) }
        }.isSuccess
    }

    override suspend fun isAnotherOriginInstance(): Boolean {
        val response = runCatching { httpClient.get("$host/health") }
        return response.isSuccess
    }

    override suspend fun isSCInstance() : Boolean {
        val response = runCatching { httpClient.get("$host/isUserLoggedIn") }
        // A thrown ResponseException with status 401 still counts as an instance, because a server
        // answered. Any other exception gives false, and a returned response gives true.
        return  response.exceptionOrNull()?.run { this is ResponseException && this.response.status == HttpStatusCode.Unauthorized } ?: response.isSuccess
    }

    override suspend fun bringOtherOriginInstanceToFront(): Boolean {
            val response = runCatching {
                // Only ConnectException keeps retrying, which covers a server that is not yet
                // accepting connections. Any other error stops at once and the method returns
                // false.
                val retryPolicy: RetryPolicy<Throwable> = {
                    if (reason is ConnectException) ContinueRetrying else StopRetrying
                }
                // Up to 100 attempts with a constant 100 ms delay between them, so the wait before
                // giving up is about 10 seconds plus request time.
                retry(retryPolicy + limitAttempts(100) + constantDelay(100)) {
                    httpClient.get("$host/bringdatofront")
                }
            }
            return response.isSuccess
        }

    companion object {
        const val PORT_NOT_FOUND_EXIT_CODE = 1
        const val PORT_CHECK_TIMEOUT_MS = 1000
    }
}
