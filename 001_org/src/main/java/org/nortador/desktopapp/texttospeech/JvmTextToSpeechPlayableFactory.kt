/*
 * For each call, fetches audio for the text from the repository and wraps its bytes in a new
 * JvmTextToSpeechPlayable.
 */
package org.nortador.desktopapp.texttospeech

class JvmTextToSpeechPlayableFactory(
    private val repository: TextToSpeechRepository,
) : TextToSpeechPlayableFactory {

    override suspend fun get(text: String): TextToSpeechPlayable {
        val audio = repository.get(text)
        return JvmTextToSpeechPlayable(text, audio.data)
    }

}
