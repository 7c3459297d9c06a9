/*
 * Sealed serializable transcript base exposing a request id and text.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Transcript {
    val requestId: String
    val text: String
}
