/*
 * Holds the three nullable tokens on their own, without the cached license flag.
 */
package org.nortador.desktopapp.storage

data class TokenSecureData(
    val accessToken: String?,
    val refreshToken: String?,
    val idToken: String?,
)
