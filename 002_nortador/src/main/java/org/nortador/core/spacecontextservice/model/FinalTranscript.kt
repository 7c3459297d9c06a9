package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Final transcript message - sent when the final text transcription is ready
 */
@Serializable
@SerialName("ASR_FINAL")
data class FinalTranscript(
    override val requestId: String,
    override val text: String
): Transcript
