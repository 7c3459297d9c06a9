/*
 * Stores the three tokens in Windows Credential Manager, each under a target name prefixed with
 * appName and a fixed user name per token. Unlike the macOS store it catches no exceptions;
 * success is the Boolean returned by the credential store's add and delete calls, chained with &&
 * so the first failure stops the remaining steps.
 */
package org.nortador.desktopapp.storage.credentials.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class WindowsTokenCredentialsStore(appName: String) : TokenCredentialsStore {

    /**
     * With appName "Foo" the access token target is "Foo_accessToken"; the prefix keeps entries of
     * different apps apart.
     */
    private val keyAccessToken = "${appName}_accessToken"
    private val keyRefreshToken = "${appName}_refreshToken"
    private val keyIdToken = "${appName}_idToken"

    private val userAccessToken = "accessToken"
    private val userRefreshToken = "refreshToken"
    private val userIdToken = "idToken"

    private val credentialStore = CredManagerBackedCredentialStore()
    private val logger = KotlinLogging.logger { }


    override fun get(): TokenSecureData? {
        val accessToken = credentialStore[keyAccessToken]?.Password
        val refreshToken = credentialStore[keyRefreshToken]?.Password
        val idToken = credentialStore[keyIdToken]?.Password
        // Null is returned only when all three targets are absent; any single stored token yields
        // an object.
        return if (accessToken == null && refreshToken == null && idToken == null) null
        else TokenSecureData(
            accessToken = accessToken,
            refreshToken = refreshToken,
            idToken = idToken,
        )
    }

    override fun set(accessToken: String?, refreshToken: String?, idToken: String?): Boolean {
        // && short-circuits: if storing the access token fails, the refresh and id tokens are left
        // untouched and false is returned.
        return setNullableProperty(keyAccessToken, userAccessToken, accessToken) && setNullableProperty(
            keyRefreshToken,
            userRefreshToken,
            refreshToken
        ) && setNullableProperty(keyIdToken, userIdToken, idToken)
    }

    private fun setNullableProperty(credentialKey: String, secretKey: String, password: String?): Boolean {
        return if (password != null) setProperty(credentialKey, secretKey, password)
        else credentialStore.delete(credentialKey)
    }

    private fun setProperty(credentialKey: String, secretKey: String, password: String): Boolean {
        val addOk = credentialStore.add(credentialKey, Credential(secretKey, password))

        if (!addOk) {
            logger.error { "Error storing key: $credentialKey and secret: $secretKey in the keychain (reason should be in the previous log)" }
            return false
        }
        return true
    }

    override fun clearAccessToken(): Boolean {
        return credentialStore.delete(keyAccessToken).also { result ->
            if (!result) logger.error { "Error clearing access token from the keychain (reason should be in the previous log)" }
        }
    }

    override fun clear(): Boolean {
        // If deleting the access token reports false, the refresh and id token deletes are
        // skipped.
        return (credentialStore.delete(keyAccessToken)
                && credentialStore.delete(keyRefreshToken)
                && credentialStore.delete(keyIdToken)).also { result ->
            if (!result) logger.error { "Error clearing access, refresh and id tokens from the keychain (reason should be in the previous log)" }
        }
    }
}
