/*
 * Suspending source of a TextToSpeechPlayable for a given text.
 */
package org.nortador.desktopapp.texttospeech

interface TextToSpeechPlayableFactory {

    suspend fun get(text: String): TextToSpeechPlayable

}
