// Stand-in for the text-to-speech host (the program's `ttsUrl` setting, called by
// org.nortador.core.tts.NortadorTtsImpl.synthesize(token, ssml, languageCode)): the speech is made by
// Debian's espeak-ng as a WAV file (javax.sound plays it), sent back Base64-encoded.
// Request: POST to any path, JSON {"ssml": "...", "languageCode": "en-US"} ("text" is read when
// "ssml" is absent), the access token as "Authorization: Bearer ...".
// Answer: {"status": "success", "message": "OK", "data": {"audioContent": "<Base64 WAV>"}};
// on failure HTTP 500 with {"status": "failure", "message": "...", "data": null}.
package org.nortador.stubs.hosts

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import mu.KotlinLogging

class TtsHost(private val workDir: File) {
    private val logger = KotlinLogging.logger {}

    fun module(app: Application) {
        app.routing {
            post("{path...}") {
                val body = runCatching { Json.parseToJsonElement(call.receiveText()) as JsonObject }.getOrNull()
                val text = (body?.get("ssml") ?: body?.get("text"))?.jsonPrimitive?.contentOrNull
                val languageCode = body?.get("languageCode")?.jsonPrimitive?.contentOrNull ?: "en-US"
                Received.add("tts", jsonOf("text" to text, "languageCode" to languageCode))
                if (text.isNullOrBlank()) {
                    return@post call.respondJson(failure("No ssml in the request"), HttpStatusCode.InternalServerError)
                }
                val wav = speak(text, languageCode)
                    ?: return@post call.respondJson(failure("espeak-ng could not speak '$text' in $languageCode"), HttpStatusCode.InternalServerError)
                call.respondJson(
                    jsonOf("status" to "success", "message" to "OK", "data" to jsonOf("audioContent" to Base64.getEncoder().encodeToString(wav))),
                )
            }
        }
    }

    private fun failure(message: String) = jsonOf("status" to "failure", "message" to message, "data" to null)

    // WAV bytes by espeak-ng, trying the voice of the whole tag ("en-gb") and then of the language ("es").
    // Written to a file: a WAV on stdout has no lengths in its header.
    private fun speak(text: String, languageCode: String): ByteArray? {
        val ssml = if ("<speak" in text) listOf("-m") else emptyList()
        val tag = languageCode.lowercase().replace('_', '-')
        val file = File(workDir, "tts/${UUID.randomUUID()}.wav").apply { parentFile.mkdirs() }
        try {
            for (voice in listOf(tag, tag.substringBefore('-')).distinct()) {
                val result = runProcess(listOf("espeak-ng", "-v", voice) + ssml + listOf("-w", file.path, "--stdin"), text.toByteArray())
                    ?: return null
                if (result.exitCode == 0 && file.length() > 0) return file.readBytes()
                logger.debug { "espeak-ng voice $voice failed: ${result.stderr}" }
            }
            return null
        } finally {
            file.delete()
        }
    }
}
