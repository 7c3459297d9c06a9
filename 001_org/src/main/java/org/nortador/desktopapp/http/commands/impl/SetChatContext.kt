package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * "setChatContext": the chat session and open state of the browser's chat, under the
 * "setChatContext" key.
 */
class SetChatContext(
    private val chatHandler: ChatHandler,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "setChatContext" key.
        val json = params[name()]!!
        chatHandler.setContext(serializer.decodeFromJsonElement(ChatContextPayload.serializer(), json))
    }
}
