/*
 * Opens or closes the chat through ChatHandler without blocking the caller: invoke launches
 * toggleChat in the injected scope and returns at once.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase

class OpenChatBotUseCaseImpl(
    private val chatHandler: ChatHandler,
    private val scope: CoroutineScope,
) : OpenChatBotUseCase {
    override operator fun invoke() {
        scope.launch {
            chatHandler.toggleChat()
        }
    }
}
