package org.nortador.desktopapp.texttospeech

import kotlinx.coroutines.flow.StateFlow

interface TextToSpeechPlayable {

    val text: String

    val state: StateFlow<TextToSpeechPlayableState>

    /**
     * Has no effect unless the state is Ready.
     */
    suspend fun play()

    suspend fun interrupt()

}
