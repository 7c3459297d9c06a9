/*
 * Builds a speech session from an audio format.
 */
package org.nortador.core.audio

interface SpeechSessionFactory {
    fun create(audioConfig: AudioFormat): SpeechSession
}
