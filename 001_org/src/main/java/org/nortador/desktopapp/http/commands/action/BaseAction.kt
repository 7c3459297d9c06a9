/*
 * Routes an incoming "action" command to a sub-handler: the entry under this handler's name is
 * decoded into an Action, and its action name and params go to handleMessage along with handlers
 * looked up by their name().
 */
package org.nortador.desktopapp.http.commands.action

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.agent.model.Action
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.http.commands.handleMessage

class BaseAction(handlers: List<CommandHandler>) : CommandHandler {

    /**
     * If two handlers share a name, associateBy keeps the last one in the list.
     */
    private val handlersMap = handlers.associateBy { it.name() }

    private val serializer = Json {
        ignoreUnknownKeys = true
    }

    private val logger = KotlinLogging.logger { }

    override suspend fun handle(e: JsonObject) {
        // Throws NullPointerException when the message lacks the "action" key.
        val json = e[name()]!!
        val actionMessage = serializer.decodeFromJsonElement(Action.serializer(), json)

        val action = actionMessage.action
        // Params must be present; a null value throws here before any sub-handler runs.
        val params = actionMessage.params!!
        handleMessage(handlersMap, action, params, logger)
    }

    override fun name(): String {
        return "action"
    }
}
