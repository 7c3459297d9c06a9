package org.nortador.core.spacecontextservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to a SpaceCreateCommand; wsId is the id of the new space.
 */
@Serializable
@SerialName("SPACE_CREATED")
data class SpaceCreatedResponse(val payload: Payload) {
    /**
     * wsId is required; a response without it fails to decode.
     */
    @Serializable
    data class Payload(val wsId: String)
}
