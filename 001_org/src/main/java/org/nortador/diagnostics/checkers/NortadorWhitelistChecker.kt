package org.nortador.diagnostics.checkers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.network.ProxyConfigurationProvider
import org.nortador.diagnostics.network.checkWhitelist

/**
 * Passes when every Nortador service host answers, reached through the proxy the app would use.
 */
class NortadorWhitelistChecker(
    private val proxyConfigurationProvider: ProxyConfigurationProvider
) : Checker {

    companion object {
        // The domain of the Nortador services, the one the app's HTTP client detects its proxy for

        val URLS = listOf(
            "https://desktopassist.example",
        )
        /**
         * Used per url for both the connect and the read timeout, so one url can take about twice
         * this.
         */
        const val TIMEOUT_MILLIS = 5000
    }

    override suspend fun check(): CheckResult {
        // Urls are checked one after another, so the total time grows with the size of URLS.
        val (allReachable, assertions) = proxyConfigurationProvider.checkWhitelist(URLS, TIMEOUT_MILLIS)
        // There is only one failure message, so the index is always 0.
        return CheckResult(status = allReachable, 0, assertions = assertions)
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "Nortador services can be reached from your network",
                failure = listOf(
                    "Nortador services cannot be reached; your network may be blocking them",
                ),
                inProgress = "Checking that Nortador services can be reached"
            ),
            help = buildJsonObject {
                // The wildcard has to cover the hosts in URLS; keep the two in step.
                put("title", "Ask your network administrator to allow *.desktopassist.example")
            }.let { listOf(Help("text", it)) }
        )
}
