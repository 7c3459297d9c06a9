/*
 * Keeps an in-memory TokenData snapshot in a StateFlow, seeded once at construction from the
 * credentials store and the cached preferences. Tokens live in tokenCredentialsStore and the
 * license flag lives in preferencesFileStorage. updateTokens, clearAccessToken and clear each call
 * the credentials store, then publish a new snapshot; updateTokens and clear also write the
 * preferences. Observers collect tokenData, and get returns its current value.
 */
package org.nortador.desktopapp.storage.modernimpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.storage.TokenCachedData
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.TokenSecureData
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore

class TokenDataDaoModernImpl(
    private val tokenCredentialsStore: TokenCredentialsStore,
    private val preferencesFileStorage: PreferencesFileStorage
) : TokenDataDao {

    /**
     * Merges the stored tokens with the cached license flag. When preferences hold no cached
     * entry, the flag comes from DefaultEntities.defaultTokenCached.
     */
    private fun toTokenData(tokenSecureData: TokenSecureData) : TokenData {
        return TokenData(
            accessToken = tokenSecureData.accessToken,
            refreshToken = tokenSecureData.refreshToken,
            idToken = tokenSecureData.idToken,
            hasValidLicenseCached = (preferencesFileStorage.tokenCachedData ?: DefaultEntities.defaultTokenCached).hasValidLicenseCached
        )
    }

    private val uninitializedTokenData = TokenData(
        accessToken = null,
        refreshToken = null,
        idToken = null,
        hasValidLicenseCached = false
    )

    /**
     * When the store's get returns null, the flow starts as uninitializedTokenData, with all
     * tokens null and the flag false.
     */
    private val _tokenData = MutableStateFlow(tokenCredentialsStore.get()?.let { toTokenData(it) }
        ?: uninitializedTokenData)

    override val tokenData = _tokenData.asStateFlow()

    override fun updateTokens(
        accessToken: String,
        refreshToken: String?,
        idToken: String?,
        hasValidLicenseCached: Boolean
    ) : Boolean {
        // Because also runs whatever the store returns, the preferences and the snapshot are
        // updated even when the Boolean is false. The Boolean is only handed back to the caller.
        return tokenCredentialsStore.set(accessToken, refreshToken, idToken).also {
            preferencesFileStorage.tokenCachedData = TokenCachedData(
                hasValidLicenseCached = hasValidLicenseCached
            )
            _tokenData.value = TokenData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                idToken = idToken,
                hasValidLicenseCached = hasValidLicenseCached
            )
        }
    }

    override fun clearAccessToken() : Boolean {
        return tokenCredentialsStore.clearAccessToken().also {
            // copy keeps the refresh token, id token and license flag, so observers see only the
            // access token removed.
            _tokenData.value = _tokenData.value.copy(
                accessToken = null
            )
        }
    }

    override fun clear() : Boolean {
        return tokenCredentialsStore.clear().also {
            // Writes an explicit false entry instead of leaving the previous flag in preferences.
            preferencesFileStorage.tokenCachedData = TokenCachedData(hasValidLicenseCached = false)
            _tokenData.value = uninitializedTokenData
        }
    }

    override fun get(): TokenData {
        return _tokenData.value
    }
}
