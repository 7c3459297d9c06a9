/*
 * Dispatches one named command to its handler from the map, logging before and after.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.json.JsonObject
import mu.KLogger

suspend fun handleMessage(
    map: Map<String, CommandHandler>,
    name: String,
    params: JsonObject,
    logger: KLogger,
) {
    // Unknown names throw before any logging happens.
    if (!map.containsKey(name)) {
        throw UnableToHandleException("Could not find command with name $name")
    }
    logger.debug {
        "Handling message: $name"
    }
    // Exceptions from handle propagate and skip the success log.
    map.getValue(name).handle(params)
    logger.debug {
        "Handled message successfully"
    }
}
