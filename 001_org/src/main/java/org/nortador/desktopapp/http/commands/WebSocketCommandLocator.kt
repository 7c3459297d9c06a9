/*
 * Builds a name-to-handler map once, then forwards each message's name and params to handleMessage
 * with this class's logger.
 */
package org.nortador.desktopapp.http.commands

import mu.KLogger
import mu.KotlinLogging

class WebSocketCommandLocator(
    handlers: List<CommandHandler>,
) {
    /**
     * If two handlers share a name, associateBy keeps the last one.
     */
    private val handlersMap: Map<String, CommandHandler> = handlers.associateBy(CommandHandler::name)
    private val logger: KLogger = KotlinLogging.logger {}

    suspend fun execute(
        message: InputMessage,
    ) {
        return handleMessage(
            handlersMap,
            message.name,
            message.params,
            logger
        )
    }
}
