package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * "playChatTts": a chat answer for the app to speak, under the "playChatTts" key.
 */
class PlayChatTts(
    private val chatHandler: ChatHandler,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "playChatTts" key.
        val json = params[name()]!!
        chatHandler.playTts(serializer.decodeFromJsonElement(ChatTtsPayload.serializer(), json))
    }
}
