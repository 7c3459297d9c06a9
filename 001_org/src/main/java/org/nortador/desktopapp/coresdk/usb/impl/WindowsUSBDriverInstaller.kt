/*
 * Installs the WinUSB driver by running an external setup program on the IO dispatcher. The run is
 * skipped when an earlier run succeeded or when the caller's isClaimable check returns true.
 * Failures, including a nonzero exit code, are logged and counted as a metric, never rethrown.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

internal class WindowsUSBDriverInstaller : USBDriverInstaller {
    private val logger = KotlinLogging.logger {}
    private var executed: Boolean = false

    override suspend fun install(isClaimable: suspend () -> Boolean) {
        if (executed) return

        // Checked on every call until a run succeeds; true means no install is needed.
        if (isClaimable()) return

        withContext(Dispatchers.IO) {
            runCatching {
                val process = ProcessBuilder(EXECUTABLE_NAME, OPTION)
                    .redirectOutput(ProcessBuilder.Redirect.PIPE)
                    .redirectError(ProcessBuilder.Redirect.PIPE)
                    .start()
                val result = process.waitFor()

                if (result != 0) {
                    val error = process.errorStream.bufferedReader().use { it.readText() }
                    throw RuntimeException(error)
                }

                // Reached only on exit code 0, so a failed run is retried on the next call.
                executed = true
            }.onFailure { throwable ->
                logger.error("Error running WinUSB driver installer: ${throwable.message}", throwable)
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_WIN_USB_DRIVER)
            }
        }
    }

    companion object {
        const val EXECUTABLE_NAME = "NortadorMindWinUSBSetup.exe"
        const val OPTION = "/VERYSILENT"
    }
}
