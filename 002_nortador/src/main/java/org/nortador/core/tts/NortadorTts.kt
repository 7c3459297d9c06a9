package org.nortador.core.tts

import kotlinx.serialization.Serializable

/**
 * Text to speech by the Nortador TTS service.
 */
interface NortadorTts {
    /**
     * Speaks [ssml] (SSML or plain text) in the language [languageCode] (e.g. "en-US"); [value] is
     * the user's access token.
     */
    suspend fun synthesize(value: String, ssml: String, languageCode: String): NortadorTtsResponse
}

/**
 * The service's answer: status "success" with the Base64 audio (a WAV file) in data, or "failure"
 * with the reason in message.
 */
@Serializable
data class NortadorTtsResponse(
    val status: String,
    val message: String? = null,
    val data: Data? = null,
) {
    @Serializable
    data class Data(val audioContent: String? = null)

    /**
     * Any status other than "success" counts as failure, unknown ones included. A success may
     * still carry null data or audio.
     */
    fun isFailure(): Boolean = status != STATUS_SUCCESS

    companion object {
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILURE = "failure"
    }
}
