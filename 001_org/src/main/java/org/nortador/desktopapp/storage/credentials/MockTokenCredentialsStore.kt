/*
 * Keeps the tokens in memory only, so nothing survives the process; it is the store for hosts
 * other than Windows and macOS, and every operation reports success.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenSecureData

class MockTokenCredentialsStore : TokenCredentialsStore {
    private var credentialsData: TokenSecureData? = null

    override fun get(): TokenSecureData? = credentialsData

    override fun set(accessToken: String?, refreshToken: String?, idToken: String?): Boolean {
        credentialsData = TokenSecureData(
            accessToken = accessToken,
            refreshToken = refreshToken,
            idToken = idToken,
        )
        return true
    }

    override fun clearAccessToken() = true.also {
        // Only the access token is dropped; when nothing is stored the value stays null.
        credentialsData = credentialsData?.copy(accessToken = null)
    }

    override fun clear() = true.also { credentialsData = null }
}
