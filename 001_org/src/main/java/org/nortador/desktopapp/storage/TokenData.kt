/*
 * Holds nullable access, refresh and ID tokens plus a cached license flag.
 */
package org.nortador.desktopapp.storage

data class TokenData(
    val accessToken: String?,
    val refreshToken: String?,
    val idToken: String?,
    val hasValidLicenseCached: Boolean,
)
