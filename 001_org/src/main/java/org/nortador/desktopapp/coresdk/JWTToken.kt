/*
 * Wraps a raw token string, decoding it once on construction and reading payload claims on demand
 * as strings or, for the groups claim, as a list.
 */
package org.nortador.desktopapp.coresdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

data class JWTToken(val token: String) {
    /**
     * A token without exactly three dot-separated parts fails here, so no JWTToken exists for it.
     */
    private val jwt = DecodedJwtImpl(token)

    val subject: String
        get() = getClaim("sub")

    val expiration: String
        get() = getClaim("exp")

    val originTokenId: String
        get() = getClaim("origin_jti")

    val cognitoClaims: List<String>
        get() = jwt.payload["cognito:groups"]?.jsonArray
            ?.let { Json.decodeFromJsonElement<List<String>?>(it) }
            ?: emptyList()

    /**
     * Returns a primitive claim's content, so a numeric exp of 1700 becomes "1700"; an absent
     * claim gives "" with a debug log, and a blank value is logged but returned unchanged.
     */
    fun getClaim(claimName: String): String {
        val claimValue = jwt.payload[claimName]
            ?.jsonPrimitive
            ?.content
        if (claimValue.isNullOrBlank()) {
            logger.debug("Failed to get claim $claimName")
        }
        return claimValue ?: ""
    }

    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
    }
}
