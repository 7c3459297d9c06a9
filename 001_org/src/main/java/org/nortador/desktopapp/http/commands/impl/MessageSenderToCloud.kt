package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * "messageSenderToCloud": a message of the browser, under the "messageSenderToCloud" key, that the
 * browser agent sends to the cloud.
 */
class MessageSenderToCloud(
    private val internalBrowserAgent: InternalBrowserAgent,
) : CommandHandler {

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "messageSenderToCloud" key.
        val message = params[name()]!!
        internalBrowserAgent.sendMessageToCloud(message.toString())
    }
}
