package org.nortador.desktopapp.http

/**
 * Tokens returned by the identity provider for a code exchange or a refresh; the refresh token is
 * null when the provider sends none.
 */
data class TokenData(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String,
)
