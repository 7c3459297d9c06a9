package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Marks the space as a demo space (spaceId) or no longer one (null); no response.
 */
@Serializable
data class DemoContextUpdateCommand(
    val spaceId: String?,
    val action: String = "DEMO_CONTEXT_UPDATE",
)

/**
 * The render this client shows; no response.
 */
@Serializable
data class RenderDataUpdateCommand(
    val title: String,
    val requestId: String,
    val kind: String?,
    val action: String = "RENDER_DATA_UPDATE",
)

/**
 * A signal of this client, e.g. signalName "RCU_KEY_DOWN" with the key in payload; no response.
 */
@Serializable
data class SpaceContextEventCommand(
    val signalName: String,
    val signalVersion: Long,
    val payload: KeyEventPayloadData,
    val action: String = "SPACE_CONTEXT_EVENT",
) {
    /**
     * action here is the key action (e.g. "PRESSED"), nested under payload. It is separate from
     * the command's own top-level action field.
     */
    @Serializable
    data class KeyEventPayloadData(val key: String, val action: String)
}
