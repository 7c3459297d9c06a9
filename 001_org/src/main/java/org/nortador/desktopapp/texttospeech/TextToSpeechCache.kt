/*
 * Stores synthesized audio bytes keyed by text and language code; read may return null.
 */
package org.nortador.desktopapp.texttospeech

interface TextToSpeechCache {

    suspend fun read(text: String, languageCode: String): ByteArray?

    suspend fun write(text: String, languageCode: String, data: ByteArray)

}
