package org.nortador.agent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The operation an agent is asked to handle; the JSON "type" field is ACTION, INTENT or KEY_EVENT.
 */
@Serializable
sealed interface Operation

/**
 * The SerialName values are the JSON type tags; renaming one makes stored or sent JSON unreadable.
 */
@Serializable
@SerialName("ACTION")
data class Action(
    val action: String,
    val params: JsonObject? = null,
) : Operation

/**
 * utterance and params default to null, so JSON may leave them out.
 */
@Serializable
@SerialName("INTENT")
data class Intent(
    val intent: String,
    val utterance: String? = null,
    val params: JsonObject? = null,
) : Operation

/**
 * keyAction is "PRESSED", "RELEASED" or "LONG_PRESSED".
 */
@Serializable
@SerialName("KEY_EVENT")
data class KeyEvent(
    val keyCode: String,
    val keyAction: String,
) : Operation
