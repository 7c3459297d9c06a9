/*
 * Read-only view of a JWT's decoded header and payload as JSON objects.
 */
package org.nortador.desktopapp.coresdk

import kotlinx.serialization.json.JsonObject

interface DecodedJwt {
    val header: JsonObject
    val payload: JsonObject
}
