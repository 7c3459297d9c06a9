/*
 * Stores the three tokens as generic passwords in the macOS keychain, all under the service
 * appName with one account name per token. Writes go through setNullableProperty, which adds,
 * modifies or deletes each entry depending on whether the new value is null and whether the entry
 * already exists. Every keychain exception is caught in the public method, logged, and turned into
 * null or false.
 */
package org.nortador.desktopapp.storage.credentials.impl

import kotlin.jvm.optionals.getOrNull

import mu.KotlinLogging

import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

import pt.davidafsilva.apple.OSXKeychain
import pt.davidafsilva.apple.OSXKeychainException

class MacTokenCredentialsStore(private val appName: String) : TokenCredentialsStore {
    private val keyAccessToken = "accessToken"
    private val keyRefreshToken = "refreshToken"
    private val keyIdToken = "idToken"

    private val keychain = OSXKeychain.getInstance()
    private val logger = KotlinLogging.logger { }

    override fun get(): TokenSecureData? {
        return try {
            val accessToken = keychain.findGenericPassword(appName, keyAccessToken).getOrNull()
            val refreshToken = keychain.findGenericPassword(appName, keyRefreshToken).getOrNull()
            val idToken = keychain.findGenericPassword(appName, keyIdToken).getOrNull()

            // All three entries absent means nothing is stored, so null is returned rather than an
            // object of nulls; a single present token still yields an object.
            if (accessToken == null && refreshToken == null && idToken == null) null
            else TokenSecureData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                idToken = idToken,
            )

        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error retrieving access, refresh and id tokens in the keychain" }
            null
        }
    }

    override fun set(accessToken: String?, refreshToken: String?, idToken: String?): Boolean {
        return try {
            // Entries are written one after another, so an exception partway through leaves the
            // earlier tokens already updated even though false is returned.
            setNullableProperty(keyAccessToken, accessToken)
            setNullableProperty(keyRefreshToken, refreshToken)
            setNullableProperty(keyIdToken, idToken)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error storing access, refresh and id tokens in the keychain" }
            false
        }
    }

    private fun setNullableProperty(account: String, password: String?) {
        if (password != null) updateOrCreate(account, password) else {
            safeDelete(account)
        }
    }

    private fun updateOrCreate(account: String, password: String) {
        // The lookup decides between adding a new entry and modifying the existing one for this
        // account.
        if (keychain.findGenericPassword(appName, account).isEmpty) {
            keychain.addGenericPassword(
                appName,
                account,
                password,
            )
        } else {
            keychain.modifyGenericPassword(
                appName,
                account,
                password,
            )
        }
    }

    /**
     * Deleting only when the lookup finds the entry makes clearing an absent token a no-op, so
     * clear and a null in set succeed on empty state.
     */
    private fun safeDelete(account: String) {
        if (keychain.findGenericPassword(appName, account).isPresent) keychain.deleteGenericPassword(
            appName,
            account,
        )
    }

    override fun clearAccessToken(): Boolean {
        return try {
            safeDelete(keyAccessToken)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error clearing access token from the keychain" }
            return false
        }
    }

    override fun clear(): Boolean {
        return try {
            safeDelete(keyAccessToken)
            safeDelete(keyRefreshToken)
            safeDelete(keyIdToken)
            true
        } catch (ex: OSXKeychainException) {
            logger.error(ex) { "Error clearing access, refresh and id tokens from the keychain" }
            return false
        }
    }
}
