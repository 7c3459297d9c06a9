// Stand-in support (not a host of the program): what the stand-in hosts received, kept in memory
// for the control endpoint (ControlHost), and the small helpers the stand-ins share.
package org.nortador.stubs.hosts

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mu.KotlinLogging

object Received {
    // The oldest entries of a kind are dropped past this count (the app logs a lot).
    private const val MAX_ENTRIES_PER_KIND = 10_000

    private val entries = LinkedHashMap<String, ArrayDeque<JsonObject>>()

    fun add(kind: String, entry: JsonObject) {
        val stamped = JsonObject(mapOf("receivedAt" to JsonPrimitive(Instant.now().toString())) + entry)
        synchronized(entries) {
            val list = entries.getOrPut(kind) { ArrayDeque() }
            list.addLast(stamped)
            if (list.size > MAX_ENTRIES_PER_KIND) list.removeFirst()
        }
    }

    fun get(kind: String): JsonArray = synchronized(entries) { JsonArray(entries[kind]?.toList().orEmpty()) }

    fun all(): JsonObject = synchronized(entries) { JsonObject(entries.mapValues { JsonArray(it.value.toList()) }) }

    fun clear() = synchronized(entries) { entries.clear() }
}

suspend fun ApplicationCall.respondJson(
    element: JsonElement,
    status: HttpStatusCode = HttpStatusCode.OK,
    contentType: ContentType = ContentType.Application.Json,
) = respondText(element.toString(), contentType, status)

fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    pairs.forEach { (key, value) ->
        when (value) {
            null -> put(key, JsonPrimitive(null as String?))
            is JsonElement -> put(key, value)
            is Number -> put(key, value)
            is Boolean -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

class ProcessResult(val exitCode: Int, val stdout: ByteArray, val stderr: String)

private val processLogger = KotlinLogging.logger {}

/**
 * Runs a Debian command (espeak-ng, tesseract, keytool) and waits for it; null when the command is
 * not installed.
 */
fun runProcess(command: List<String>, stdin: ByteArray? = null, timeoutSeconds: Long = 60): ProcessResult? {
    val process = try {
        // One OpenMP thread: tesseract's threads spin on a busy machine, 40 s instead of 0.5 s for a
        // screen capture, past the program's 30 s request timeout
        ProcessBuilder(command).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
    } catch (e: java.io.IOException) {
        processLogger.warn { "Cannot run ${command.first()}: ${e.message}" }
        return null
    }
    process.outputStream.use { out -> stdin?.let { out.write(it) } }
    val stderr = StringBuilder()
    val errReader = Thread { stderr.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
    val stdout = process.inputStream.readBytes()
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly().waitFor()
    }
    errReader.join()
    return ProcessResult(process.exitValue(), stdout, stderr.toString())
}
