package org.nortador.desktopapp.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a successful OAuth2 token response; a refresh grant carries no refresh token.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    @SerialName("id_token")
    val idToken: String,
)
