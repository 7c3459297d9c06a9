/*
 * Serializable Transcript subtype for a partial speech-recognition result, identified as
 * ASR_PARTIAL when serialized polymorphically.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ASR_PARTIAL")
public data class PartialTranscript(
    override val requestId: String,
    override val text: String,
) : Transcript
