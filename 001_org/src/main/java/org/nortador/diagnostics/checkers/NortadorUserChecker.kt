package org.nortador.diagnostics.checkers

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.yesOrNo

/**
 * Passes when the user is online, logged in with an access token and licensed. The failure message
 * names the first of these that is missing.
 */
class NortadorUserChecker(
    private val userProvider: UserProvider
) : Checker {

    /**
     * These index configuration().messages.failure, so keep them in the same order as those
     * messages.
     */
    companion object {
        private const val FAILURE_NOT_CONNECTED = 0
        private const val FAILURE_NOT_LOGGED_IN = 1
        private const val FAILURE_NO_LICENSE = 2
    }

    override suspend fun check(): CheckResult {
        val user = userProvider.provide()
        // A logged-in flag with a null or blank token counts as not logged in.
        val isLoggedIn = user.isLoggedIn && !user.authToken.isNullOrBlank()
        // The order decides which message is shown: when offline, login and license failures are
        // not reported.
        val failure = when {
            !user.isConnectedToInternet -> FAILURE_NOT_CONNECTED
            !isLoggedIn -> FAILURE_NOT_LOGGED_IN
            !user.hasValidLicense -> FAILURE_NO_LICENSE
            else -> null
        }
        // On success the index is 0, which is ignored because status is true.
        return CheckResult(
            status = failure == null,
            failure ?: 0,
            assertions = listOf(
                "Connected to the internet: ${user.isConnectedToInternet.yesOrNo()}",
                "Logged in: ${user.isLoggedIn.yesOrNo()}",
                "Access token present: ${(!user.authToken.isNullOrBlank()).yesOrNo()}",
                "Valid license: ${user.hasValidLicense.yesOrNo()}",
            )
        )
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                success = "You are logged in with a valid license",
                failure = listOf(
                    "The app is not connected to the internet",
                    "You are not logged in",
                    "Your account does not have a valid license",
                ),
                inProgress = "Checking your account"
            )
        )
}
