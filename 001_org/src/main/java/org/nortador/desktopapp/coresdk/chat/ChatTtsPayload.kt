/*
 * Serializable chat payload that carries a single content string.
 */
package org.nortador.desktopapp.coresdk.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatTtsPayload(val content: String)
