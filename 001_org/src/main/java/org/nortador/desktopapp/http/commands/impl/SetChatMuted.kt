package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * "setChatMuted": the browser's chat was muted or unmuted, under the "setChatMuted" key.
 */
class SetChatMuted(
    private val chatHandler: ChatHandler,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "setChatMuted" key.
        val json = params[name()]!!
        chatHandler.setMuted(serializer.decodeFromJsonElement(ChatMutedPayload.serializer(), json))
    }
}
