/*
 * Serializable chat state without name or version, and its session id may be null.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatContextPayload(
    val chatSessionId: String?,
    val isOpen: Boolean
)
