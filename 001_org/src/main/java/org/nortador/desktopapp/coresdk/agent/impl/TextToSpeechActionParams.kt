/*
 * Serializable text-to-speech action parameters: required text, optional render option defaulting
 * to null.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.serialization.Serializable

@Serializable
data class TextToSpeechActionParams(
    val text: String,
    val renderOption: TextToSpeechActionRenderOption? = null
)
