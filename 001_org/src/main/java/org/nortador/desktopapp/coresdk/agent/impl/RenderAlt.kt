package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renders [text] in the UI instead of the spoken text; serializes under the name RENDER_ALT.
 */
@Serializable
@SerialName("RENDER_ALT")
data class RenderAlt(val text: String): TextToSpeechActionRenderOption
