package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.action.processWithCallback
import org.nortador.desktopapp.service.KeyboardService

/**
 * Action "keyCombo": presses the key names of [KeyComboRequest.keys] together through the keyboard
 * service and reports the outcome to the browser when a requestId is given.
 */
class KeyCombo(
    private val keyboardService: KeyboardService,
    private val browserSender: BrowserSender,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    private val logger = KotlinLogging.logger { }

    override suspend fun handle(params: JsonObject) {
        val request = serializer.decodeFromJsonElement(KeyComboRequest.serializer(), params)
        processWithCallback(request.requestId, browserSender, serializer, logger) {
            keyboardService.processStrings(request.keys)
        }
    }

    @Serializable
    data class KeyComboRequest(
        val keys: List<String>,
        val requestId: String? = null,
    )
}
