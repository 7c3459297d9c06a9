/*
 * Kinds of chat message: queries, responses, images, follow-ups, errors and processed actions.
 */
package org.nortador.desktopapp.coresdk.chat

enum class ChatMessageTypes {
    TEXT_QUERY,
    TEXT_RESPONSE,
    ANSWER_RESPONSE,
    IMAGES,
    FOLLOW_UPS,
    CHAT_ERROR,
    ACTION_PROCESSED
}
