package org.nortador.agent

import kotlinx.serialization.json.JsonObject

interface Intent {
    val intent: String
    /**
     * Null when the intent carries no utterance.
     */
    val utterance: String?
    val params: JsonObject?
}
