/*
 * Declares a stateless singleton TextToSpeechActionRenderOption that kotlinx.serialization
 * identifies by the name NO_RENDER.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("NO_RENDER")
object NoRender: TextToSpeechActionRenderOption
