/*
 * Immutable value pairing an error message with its request id.
 */
package org.nortador.sharedui.viewmodels.usecases

data class TranscriptionModeRenderError(val message: String, val requestId: String)
