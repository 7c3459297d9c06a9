package org.nortador.agent

import kotlinx.serialization.json.JsonObject

/**
 * params is null when the action carries none.
 */
interface Action {
    val action: String
    val params: JsonObject?
}
