/*
 * Contract for suspending handlers of a disambiguation request's JSON element array.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.json.JsonArray

interface DisambiguationFromCEHandler {
    val type: String
    suspend fun handleDisambiguationRequest(requestId: String, elements: JsonArray)
}
