/*
 * Serializable wrapper holding a Transcript, serialized polymorphically through its sealed type.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable data class TranscriptionUpdate(
  val data: Transcript,
)
