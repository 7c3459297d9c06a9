/*
 * Immutable value pairing the text to speak with its request id.
 */
package org.nortador.sharedui.viewmodels.usecases

data class TextToSpeechPlayRequest(val text: String, val requestId: String)
