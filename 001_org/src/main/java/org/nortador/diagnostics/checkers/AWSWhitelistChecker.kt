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
 * Passes when the AWS services the app uses (Cognito identity, CloudWatch logs, S3) answer, reached
 * through the proxy the app would use.
 */
class AWSWhitelistChecker(
    private val proxyConfigurationProvider: ProxyConfigurationProvider
) : Checker {

    companion object {
        /**
         * The check passes only when all three answer; Cognito and the logs endpoint are fixed to
         * us-east-1.
         */
        val URLS = listOf(
            "https://cognito-identity.us-east-1.amazonaws.com",
            "https://logs.us-east-1.amazonaws.com",
            "https://s3.amazonaws.com",
        )
        /**
         * Handed to checkWhitelist in milliseconds, so 5000 means five seconds.
         */
        const val TIMEOUT_MILLIS = 5000
    }

    override suspend fun check(): CheckResult {
        val (allReachable, assertions) = proxyConfigurationProvider.checkWhitelist(URLS, TIMEOUT_MILLIS)
        // 0 picks the only failure message in configuration.
        return CheckResult(status = allReachable, 0, assertions = assertions)
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "AWS services can be reached from your network",
                failure = listOf(
                    "AWS services cannot be reached; your network may be blocking them",
                ),
                inProgress = "Checking that AWS services can be reached"
            ),
            help = buildJsonObject {
                // The wildcard covers all three hosts in URLS.
                put("title", "Ask your network administrator to allow *.amazonaws.com")
            }.let { listOf(Help("text", it)) }
        )
}
