/*
 * Contract for chat actions that toggle the chat, handle feedback and apply context, mute and Tts
 * payloads.
 */
package org.nortador.desktopapp.coresdk.chat

import org.nortador.desktopapp.service.FeedbackType

interface ChatHandler {
    fun toggleChat()
    fun handleFeedback(feedbackType: FeedbackType)
    fun setContext(chatContextPayload: ChatContextPayload)
    fun setMuted(chatMutedPayload: ChatMutedPayload)
    fun playTts(chatTtsPayload: ChatTtsPayload)
}
