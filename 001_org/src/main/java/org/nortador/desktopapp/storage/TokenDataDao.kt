/*
 * Storage contract for TokenData, which callers can observe through the tokenData StateFlow or
 * read once through get.
 */
package org.nortador.desktopapp.storage

import kotlinx.coroutines.flow.StateFlow

interface TokenDataDao {
    val tokenData: StateFlow<TokenData>
    /**
     * Only accessToken is non-null here; the refresh and ID tokens may be passed as null.
     */
    fun updateTokens(
        accessToken: String,
        refreshToken: String?,
        idToken: String?,
        hasValidLicenseCached: Boolean
    ): Boolean
    fun clearAccessToken(): Boolean
    fun clear(): Boolean
    fun get(): TokenData
}
