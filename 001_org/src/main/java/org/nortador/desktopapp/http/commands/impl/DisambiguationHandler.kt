package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.http.DisambiguationFromCEHandler
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.UnableToHandleException

/**
 * Action "disambiguationHandler": hands the elements the browser found for a request to the
 * handler whose type matches.
 */
class DisambiguationHandler(
    private val bindings: List<DisambiguationFromCEHandler>,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(params: JsonObject) {
        val request = serializer.decodeFromJsonElement(DisambiguationRequest.serializer(), params)
        val binding = bindings.firstOrNull { it.type == request.type }
            ?: throw UnableToHandleException("Could not find disambiguation handler of type ${request.type}")
        binding.handleDisambiguationRequest(request.requestId, request.elements)
    }

    @Serializable
    data class DisambiguationRequest(
        val requestId: String,
        val type: String,
        val elements: JsonArray,
    )
}
