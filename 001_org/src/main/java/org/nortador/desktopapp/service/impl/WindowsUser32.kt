/*
 * Exposes a screen-lock action on Windows through the user32 binding provided by Win32Locator.
 */
package org.nortador.desktopapp.service.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.sharedui.utils.win32.Win32Locator
import org.nortador.sharedui.utils.win32.checkLastError

object WindowsUser32 : Win32Locator {

    val logger: KLogger = KotlinLogging.logger {  }

    /**
     * Lock the screen of the current session (User).
     */
    fun lockScreen() {
        // Any failure, including one raised by checkLastError on the returned code, is logged and
        // counted as a platform-error metric instead of being rethrown.
        runCatching {
            val code = user32.LockWorkStation()
            code.checkLastError()
        }.onFailure {
            logger.error("Error running lock screen: ${it.message}", it)
            Metric.instance().counterIncrement(
                MetricName.PLATFORM_ERROR_WINDOWS_USER32_LOCK_SCREEN,
            )
        }
    }
}
