/*
 * Resolves a browser either from a configured type or from a command string, and throws
 * UnableToHandleException when a type has no registered browser.
 */
package org.nortador.desktopapp.service.browser

import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplications(
    private val supportedBrowser: List<BrowserApplication>,
) {
    /**
     * If several browsers report the same type, associateBy keeps the last one in the list.
     */
    private val supportedBrowserByTypeMap = supportedBrowser.associateBy { it.type }

    fun getBrowserFromType(type: BrowserType): BrowserApplication {
        return supportedBrowserByTypeMap[type] ?: throw UnableToHandleException(
            "Received type: $type without associated ",
        )
    }

    fun getBrowserFromCmd(cmd: String): BrowserApplication? =
        supportedBrowser.find { isSupportedCommand(it, cmd) }

    fun isSupportedCommand(type: BrowserType, cmd: String): Boolean {
        val browser = getBrowserFromType(type)
        return isSupportedCommand(browser, cmd)
    }

    private fun isSupportedCommand(browser: BrowserApplication,cmd: String): Boolean {
        // Uses a substring match, so any command text that contains one of the names counts, and
        // getBrowserFromCmd returns the first match in list order.
        return browser.applicationNames.any { name -> cmd.contains(name) }
    }
}
