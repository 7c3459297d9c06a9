package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Asks the cloud to add this client to the space of the client peerId; answered by a
 * SpaceJoinedResponse.
 */
@Serializable
data class SpaceJoinCommand(
    val peerId: String,
    val from: String,
    val type: String,
    val application: String?,
    val applicationVersion: String?,
    val deviceId: String?,
    val context: LocalizationContext,
    val agents: List<SpaceAgent>,
    val action: String = "SPACE_JOIN",
)
