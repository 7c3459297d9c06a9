package org.nortador.agent.model

import kotlinx.serialization.Serializable

/**
 * The envelope the core exchanges with the cloud. [from] is the sending client, set by the cloud
 * on messages it delivers.
 */
@Serializable
data class Message(
    val destination: String,
    val data: Payload,
    val from: String? = null,
)
