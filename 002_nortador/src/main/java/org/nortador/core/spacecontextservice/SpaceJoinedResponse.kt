package org.nortador.core.spacecontextservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to a SpaceJoinCommand; wsId is the id of the joined space.
 */
@Serializable
@SerialName("SPACE_JOINED")
data class SpaceJoinedResponse(val payload: Payload) {
    /**
     * wsId is required; a response without it fails to decode.
     */
    @Serializable
    data class Payload(val wsId: String)
}
