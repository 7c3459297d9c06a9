package org.nortador.diagnostics.checkers

/**
 * [authToken] is null when no user is logged in.
 */
data class UserData(
    val isConnectedToInternet: Boolean,
    val isLoggedIn: Boolean,
    val hasValidLicense: Boolean,
    val authToken: String?,
)

/**
 * Suspending source of the user state that NortadorUserChecker checks.
 */
interface UserProvider {
    suspend fun provide(): UserData
}
