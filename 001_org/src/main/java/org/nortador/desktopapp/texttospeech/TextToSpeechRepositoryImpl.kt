/*
 * Turns text into decoded audio bytes, first checking an optional cache keyed by normalized text
 * and language. On a miss it fetches a token, calls the synthesis service, validates the reply and
 * Base64-decodes the audio.
 */
package org.nortador.desktopapp.texttospeech

import java.util.Base64

import org.nortador.core.tts.NortadorTts

class TextToSpeechRepositoryImpl(
    private val service: NortadorTts,
    private val accessToken: () -> String,
    private val languageTag: () -> String,
    private val cache: TextToSpeechCache? = null
) : TextToSpeechRepository {

    override suspend fun get(text: String): TextToSpeechRepository.AudioData {

        // Lowercasing and trimming let " Hello " and "hello" share one cache entry and one
        // request.
        val cleanedText = text.lowercase().trim()

        check(cleanedText.isNotEmpty()) { "Empty" }

        val language = languageTag()

        val cachedAudioData = cache?.read(cleanedText, language)

        if (cachedAudioData != null) {
            logger.debug { "Retrieved TTS from cache, text: '$cleanedText'" }
            return TextToSpeechRepository.AudioData(cachedAudioData)
        }

        val token = accessToken()

        val ttsResponse = service.synthesize(
            value = token,
            ssml = cleanedText,
            languageCode = language
        )

        // A failed response, null content and empty content each throw IllegalStateException, in
        // that order.
        check(!ttsResponse.isFailure()) { "Failed to retrieve TTS, message: '${ttsResponse.message}', text: '$cleanedText'" }

        val content = ttsResponse.data?.audioContent

        check(content != null) { "Failed to retrieve tts for $cleanedText, audio content null" }

        check(content.isNotEmpty()) { "Failed to retrieve TTS, audio content empty, text '$cleanedText'" }

        logger.debug { "Retrieved TTS from network, text: '$cleanedText'" }

        val audioData = Base64.getDecoder().decode(content)

        // Nothing is written to the cache on failure, so a failed text is requested again on the
        // next call.
        cache?.write(cleanedText, language, audioData)

        return TextToSpeechRepository.AudioData(audioData)
    }
}
