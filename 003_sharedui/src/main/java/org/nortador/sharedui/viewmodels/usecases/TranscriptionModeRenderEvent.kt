/*
 * Immutable event that carries a single message for transcription mode rendering.
 */
package org.nortador.sharedui.viewmodels.usecases

data class TranscriptionModeRenderEvent(val message: String)
