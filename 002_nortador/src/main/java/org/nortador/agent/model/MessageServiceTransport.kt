package org.nortador.agent.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The command that asks the cloud to deliver [message] to [destination].
 */
@Serializable
data class MessageServiceTransport(
    val destination: String,
    val message: JsonObject,
    val action: String = "SEND_MESSAGE",
)

/**
 * Encodes the message with [format], so it carries the same JSON as the core's own messages.
 */
fun Message.toTransport(format: Json): MessageServiceTransport =
    MessageServiceTransport(destination, format.encodeToJsonElement(Message.serializer(), this).jsonObject)
