/*
 * Reports, as a diagnostic check, whether the Chrome browser extension is connected. It also
 * supplies the progress, success and failure texts and a help link for the diagnostics run to
 * show. check reads the connection state once, so the result reflects the moment it is called.
 */
package org.nortador.desktopapp.checker

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.yesOrNo
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase

internal class ChromeExtensionChecker(
    private val beUseCase: ObserveBrowserExtensionConnectionStateUseCase
) : Checker {

    override suspend fun check(): CheckResult {
        // One boolean drives both the pass or fail status and the yes or no text in the assertion,
        // so the two always agree.
        val hasChromeExtension = beUseCase.isBrowserExtensionConnected.value

        return CheckResult(
            status = hasChromeExtension,
            0,
            assertions = listOf("Chrome extension is installed: ${hasChromeExtension.yesOrNo()}")
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "You have the Chrome Extension installed",
                failure = listOf(
                    "You do not have the Chrome Extension installed, or your browser is not running",
                ),
                inProgress = "Checking whether you have the Chrome Extension installed"
            ),
            help = buildJsonObject {
                // The help entry is a JSON object with url and title keys, wrapped in a single
                // Help of kind link.
                put(
                    "url",
                    "https://chromewebstore.google.com/detail/nortador-origin/koiilkfnbjkhlndkjleoakofehahjljb"
                )
                put("title", "Install the Google Chrome Extension")
            }.let { listOf(Help("link", it)) }
        )
}
