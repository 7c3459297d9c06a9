/*
 * Serializable chat state with a name and version, and a session id that may be null.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatContext(
    val name: String,
    val version: String,
    val chatSessionId: String?,
    val isOpen: Boolean
)
