/*
 * Transcript subtype carrying post-processed text for a request; the name POST_PROCESSED
 * identifies it when serialized polymorphically.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("POST_PROCESSED")
@Serializable
public data class PostProcessedTranscript(
    override val requestId: String,
    override val text: String,
) : Transcript
