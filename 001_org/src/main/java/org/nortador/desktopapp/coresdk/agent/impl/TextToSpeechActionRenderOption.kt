/*
 * Serializable sealed base for text-to-speech render options; declares no members itself.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable

@Serializable
sealed interface TextToSpeechActionRenderOption {
}
