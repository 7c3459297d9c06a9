package org.nortador.core.tts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls the TTS service at [nortadorTtsUrl]: a POST of {"ssml", "languageCode"} as JSON with the
 * access token as bearer token, answered by a [NortadorTtsResponse].
 */
class NortadorTtsImpl(
    private val nortadorTtsUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
) : NortadorTts {
    /**
     * Unknown keys in the answer are ignored, so added fields do not break decoding.
     */
    private val format = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class SynthesizeRequest(val ssml: String, val languageCode: String)

    override suspend fun synthesize(value: String, ssml: String, languageCode: String): NortadorTtsResponse =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(nortadorTtsUrl)
                .header("Authorization", "Bearer $value")
                .post(format.encodeToString(SynthesizeRequest.serializer(), SynthesizeRequest(ssml, languageCode)).toRequestBody(JSON))
                .build()
            /**
             * use closes the response on every path. An IOException from execute is not caught and
             * reaches the caller.
             */
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A failure answer carries its reason in the same shape; any other body becomes a
                // failure naming the HTTP status.
                try {
                    // The body is decoded whatever the HTTP status. SerializationException is an
                    // IllegalArgumentException, so the catch covers malformed JSON and a missing
                    // status.
                    format.decodeFromString(NortadorTtsResponse.serializer(), body)
                } catch (exception: IllegalArgumentException) {
                    NortadorTtsResponse(NortadorTtsResponse.STATUS_FAILURE, "HTTP ${response.code}: ${exception.message}")
                }
            }
        }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
