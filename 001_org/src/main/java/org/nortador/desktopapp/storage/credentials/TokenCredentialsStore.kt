/*
 * Common contract for the in-memory, macOS keychain and Windows credential stores; each Boolean
 * result reports whether the backend operation succeeded.
 */
package org.nortador.desktopapp.storage.credentials

import org.nortador.desktopapp.storage.TokenSecureData

interface TokenCredentialsStore {
    fun get(): TokenSecureData?
    fun set(accessToken: String?, refreshToken: String?, idToken: String?): Boolean
    fun clearAccessToken(): Boolean
    fun clear(): Boolean
}
