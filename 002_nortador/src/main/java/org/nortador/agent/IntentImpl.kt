package org.nortador.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * intent and utterance are required, while params defaults to null when absent.
 */
@Serializable
data class IntentImpl (
    override val intent: String,
    override val utterance: String?,
    override val params: JsonObject? = null,
) : Intent
