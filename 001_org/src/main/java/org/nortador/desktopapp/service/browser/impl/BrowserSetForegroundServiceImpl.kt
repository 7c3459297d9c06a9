/*
 * Brings one browser window to the foreground on Windows by narrowing the enumerated windows in
 * stages. setForeground checks the host OS, then runs the private extension on the window set.
 * Each stage filters the previous stage's list. The search stops as soon as a stage leaves exactly
 * one window, which setForegroundIfSingle hands to setForegroundAndRespond. If no stage isolates
 * one window, an error code says whether none or several remained.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserSetForegroundService
import org.nortador.desktopapp.service.browser.SetForegroundParams
import org.nortador.desktopapp.service.browser.SetForegroundResult
import org.nortador.sharedui.utils.win32.WindowHandle
import org.nortador.sharedui.utils.win32.WindowsWindowManager

class BrowserSetForegroundServiceImpl(
    private val hostOS: OS,
    private val browserApplications: BrowserApplications,
    private val browserApplicationService: BrowserApplicationService,
) : BrowserSetForegroundService {

    val logger: KLogger = KotlinLogging.logger {}

    override fun setForeground(params: SetForegroundParams): SetForegroundResult {
        // Unsupported systems get an exception, not an Error result.
        if (hostOS != OS.Windows) {
            throw IllegalArgumentException("Service only available for ${OS.Windows}")
        }
        // Exceptions escaping enumeration or matching become WINDOW_FOCUS_FAILED. A failed focus
        // on a chosen window is already converted inside setForegroundAndRespond.
        return runCatching { WindowsWindowManager.windows.setForeground(params) }
            .getOrElse { SetForegroundResult.Error("WINDOW_FOCUS_FAILED") }
    }

    /**
     * Receiver is the window set from WindowsWindowManager.windows.
     */
    private fun Set<WindowHandle>.setForeground(request: SetForegroundParams): SetForegroundResult {
        // Start time is passed down so the success log can report how long the search took.
        val start = System.currentTimeMillis()

        // Only windows whose class name equals CHROMIUM_WINDOW_CLASS exactly are considered.
        val chromeWindows = filter { it.className == CHROMIUM_WINDOW_CLASS }
        logger.debug { "Enumerating chrome windows:" }
        chromeWindows.forEach { logger.debug { "Found chrome window: $it ..." } }
        logger.debug { "Done enumerating chrome windows" }

        // First see if there is a single match
        setForegroundIfSingle(chromeWindows, start, request)?.let { return it }

        // Then see if there is a single match by tab name (match by containing title)
        val titleMatchingWindows = chromeWindows.filter { window ->
            window.name.contains(request.title, true)
        }
        setForegroundIfSingle(titleMatchingWindows, start, request)?.let { return it }

        // Match by browser instance command
        val instanceCommandMatchingWindows = titleMatchingWindows.filter { window ->
            browserApplications.isSupportedCommand(browserApplicationService.getBrowserApplicationConfig().browserType, window.process.path)
        }
        setForegroundIfSingle(instanceCommandMatchingWindows, start, request)?.let { return it }

        // Reached only when the third stage also left zero or several windows. Example: 3 class
        // matches, 2 titles contain the request title, and both come from a supported command, so
        // 2 remain and the result is WINDOW_MATCH_MULTIPLE.
        return if (instanceCommandMatchingWindows.isEmpty()) {
            logger.error { "Did not find a suitable candidate window for request: $request" }
            SetForegroundResult.Error("WINDOW_NOT_FOUND")
        } else {
            logger.error { "Found multiple candidate windows: ${instanceCommandMatchingWindows.toTypedArray().contentToString()} for request: $request" }
            SetForegroundResult.Error("WINDOW_MATCH_MULTIPLE")
        }

    }

    private fun setForegroundAndRespond(window: WindowHandle, start: Long, metadata: SetForegroundParams): SetForegroundResult {
        // Elapsed is taken before the focus call, so it covers only the matching stages.
        val elapsed = System.currentTimeMillis() - start
        return runCatching {
            window.setForeground()
            logger.info { "Succeeded in focusing window $window, request: $metadata, in $elapsed ms" }
        }.fold(
            {
                SetForegroundResult.Success
            },
            {
                logger.error { "Failed to focus window $window, request: $metadata, error: ${it.message}" }
                SetForegroundResult.Error("WINDOW_FOCUS_FAILED")
            }
        )
    }

    /**
     * Returns null for an empty or multi-window list so the caller tries the next stage. Any
     * non-null result ends the search, including an error from a failed focus.
     */
    private fun setForegroundIfSingle(windows: List<WindowHandle>, start: Long, metadata: SetForegroundParams): SetForegroundResult? {
        windows.singleOrNull()?.let { window ->
            logger.info { "Focusing window with title: '${window.name}'..." }
            return setForegroundAndRespond(window, start, metadata)
        } ?: return null
    }

    companion object {
        const val CHROMIUM_WINDOW_CLASS = "Chrome_WidgetWin_1"
    }
}
