package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.http.commands.CommandHandler

/**
 * "setContext": the browser's agent contexts, a list under the "setContext" key. They are
 * published as the browser agent's context and update the agents' versions and focus.
 */
class SetContext(
    private val internalBrowserAgent: InternalBrowserAgent,
    private val agentRepository: AgentRepository,
) : CommandHandler {

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "setContext" key.
        val json = params[name()]!!
        val deserializedContext = serializer.decodeFromJsonElement(ListSerializer(BrowserContext.serializer()), json)
        internalBrowserAgent.publishContext(deserializedContext)
        agentRepository.updateAgentData(deserializedContext)
    }
}
