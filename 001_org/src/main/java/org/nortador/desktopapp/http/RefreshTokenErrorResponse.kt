package org.nortador.desktopapp.http

import kotlinx.serialization.Serializable

/**
 * Body of a failed OAuth2 token request, e.g. {"error":"invalid_grant"}.
 */
@Serializable
data class RefreshTokenErrorResponse(
    val error: String,
)
