package org.nortador.sharedui.viewmodels.usecases

/**
 * Use case to open the ChatBot.
 */
interface OpenChatBotUseCase {

    operator fun invoke()
}
