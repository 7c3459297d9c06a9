/*
 * Decodes a compact JWT once at construction: it splits on dots, requires exactly three parts,
 * then Base64url-decodes and parses the first two as JSON; the signature part is only counted.
 */
package org.nortador.desktopapp.coresdk

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

data class DecodedJwtImpl(val jwt: String): DecodedJwt {
    private val jwtParts = jwt.split(".")
    init {
        check(jwtParts.size == 3) { "Invalid JWT: should contain 3 parts (header, payload and signature), separated by '.' but it was $jwt" }
    }

    /**
     * Must stay declared above header and payload, whose initializers call decodePart while the
     * object is still being built.
     */
    private val decoder = Base64.getUrlDecoder()

    override val header = decodePart(0)
    override val payload = decodePart(1)

    private fun decodePart(index: Int): JsonObject {
        val partAsString = String(decoder.decode(jwtParts[index]))
        return Json.decodeFromString(partAsString)
    }
}
