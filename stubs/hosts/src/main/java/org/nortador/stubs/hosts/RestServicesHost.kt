// Stand-in for the REST services host (the program's `nortadorRestServicesUrl` setting) and the
// workflows endpoint (`workflowsUrl`): only the calls the program makes — features/flags, feedback,
// browser/open-url, search-url, weather-url, tab-id, bookmark-id, location/timezone, settings,
// images/describe (text read by Debian's tesseract-ocr), routine-service routines, sessions and their
// activities (kept in memory) and workflows. Answers that are plain data come from data/rest/*.json.
package org.nortador.stubs.hosts

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.URLEncoder
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mu.KotlinLogging

class RestServicesHost(private val dataDir: File, private val workDir: File) {
    private val logger = KotlinLogging.logger {}

    private class Activity(val id: String, val type: String, var content: JsonObject)
    private class Session(val id: String, val activities: MutableList<Activity> = mutableListOf())

    private val sessions = LinkedHashMap<String, Session>()
    private var activeSessionId: String? = null

    @Volatile
    var routines: JsonElement = readData("routines.json")

    fun module(app: Application) {
        app.routing {
            post("/features/flags") {
                Received.add("featureFlags", jsonOf("body" to parseOrText(call.receiveText())))
                call.respondJson(readData("features-flags.json"))
            }

            post("/feedback") {
                val body = parseOrText(call.receiveText())
                Received.add("feedback", jsonOf("body" to body))
                call.respondJson(jsonOf("sessionId" to UUID.randomUUID().toString()))
            }

            get("/browser/open-url") {
                val text = call.request.queryParameters["text"].orEmpty().trim()
                // A site name ("wikipedia.org") opens the site, anything else a search.
                val url = when {
                    text.startsWith("http://") || text.startsWith("https://") -> text
                    ' ' !in text && '.' in text -> "https://$text"
                    else -> searchUrl(text)
                }
                call.respondJson(jsonOf("value" to url))
            }

            get("/browser/search-url") {
                val params = call.request.queryParameters
                val query = listOfNotNull(params["text"], params["site"]?.let { "site:$it" }).joinToString(" ")
                val type = when (params["type"]?.lowercase()) {
                    "image", "images" -> "&tbm=isch"
                    "video", "videos" -> "&tbm=vid"
                    "news" -> "&tbm=nws"
                    else -> ""
                }
                call.respondJson(jsonOf("value" to searchUrl(query) + type))
            }

            get("/browser/weather-url") {
                val params = call.request.queryParameters
                val query = listOfNotNull("weather", params["location"], params["day"]).joinToString(" ")
                call.respondJson(jsonOf("value" to searchUrl(query)))
            }

            // The body is the JSON list of the browser's tabs (BrowserTab: tabId, title, url, ...).
            post("/browser/tab-id") {
                val text = call.request.queryParameters["text"].orEmpty()
                call.respondJson(jsonOf("value" to JsonArray(matchIds(call.receiveText(), text, "tabId"))))
            }

            post("/browser/bookmark-id") {
                val text = call.request.queryParameters["text"].orEmpty()
                call.respondJson(jsonOf("value" to JsonArray(matchIds(call.receiveText(), text, "id"))))
            }

            get("/location/timezone") {
                val text = call.request.queryParameters["text"].orEmpty().trim().lowercase().replace(' ', '_')
                val zone = ZoneId.getAvailableZoneIds().sorted().firstOrNull {
                    it.lowercase() == text || it.substringAfterLast('/').lowercase() == text
                }
                call.respondJson(jsonOf("timezone" to zone))
            }

            get("/settings") {
                call.respondJson(readData("settings.json"))
            }

            post("/images/describe") {
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                val image = Base64.getDecoder().decode(body["image_base64"]?.jsonPrimitive?.content.orEmpty())
                val language = body["language_code"]?.jsonPrimitive?.contentOrNull
                Received.add("images", jsonOf("bytes" to image.size, "languageCode" to language))
                val text = readText(image, language)
                    ?: return@post call.respondJson(jsonOf("message" to "tesseract-ocr is not installed"), HttpStatusCode.ServiceUnavailable)
                call.respondJson(
                    jsonOf(
                        "text" to text,
                        "type" to "text",
                        "transcription" to text,
                        "textSearchUrl" to text.takeIf { it.isNotBlank() }?.let { searchUrl(it) },
                    ),
                )
            }

            get("/routine-service/routines/desktopapp") {
                call.respondJson(routines)
            }

            get("/sessions/state/active") {
                val id = synchronized(sessions) { activeSessionId }
                    ?: return@get call.respondJson(jsonOf("message" to "No active session"), HttpStatusCode.NotFound)
                call.respondJson(jsonOf("id" to id))
            }

            post("/sessions") {
                val session = Session(UUID.randomUUID().toString())
                synchronized(sessions) {
                    sessions[session.id] = session
                    activeSessionId = session.id
                }
                call.respondJson(jsonOf("id" to session.id))
            }

            get("/sessions/{id}/activities") {
                val session = synchronized(sessions) { sessions[call.parameters["id"]] }
                    ?: return@get call.respondJson(jsonOf("message" to "No such session"), HttpStatusCode.NotFound)
                call.respondJson(synchronized(sessions) { JsonArray(session.activities.map { it.toJson() }) })
            }

            post("/sessions/{id}/activities") {
                val session = synchronized(sessions) { sessions[call.parameters["id"]] }
                    ?: return@post call.respondJson(jsonOf("message" to "No such session"), HttpStatusCode.NotFound)
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                val activity = Activity(
                    UUID.randomUUID().toString(),
                    body["type"]?.jsonPrimitive?.content.orEmpty(),
                    body["content"]?.jsonObject ?: JsonObject(emptyMap()),
                )
                synchronized(sessions) { session.activities += activity }
                call.respondJson(jsonOf("id" to activity.id))
            }

            // The program sends one new transcript per call: it is appended to the activity's list.
            patch("/sessions/{id}/activities/{activityId}") {
                val activity = synchronized(sessions) {
                    sessions[call.parameters["id"]]?.activities?.firstOrNull { it.id == call.parameters["activityId"] }
                } ?: return@patch call.respondJson(jsonOf("message" to "No such activity"), HttpStatusCode.NotFound)
                val content = Json.parseToJsonElement(call.receiveText()).jsonObject["content"]?.jsonObject
                    ?: JsonObject(emptyMap())
                synchronized(sessions) {
                    val transcripts = activity.content["transcripts"]?.jsonArray.orEmpty() +
                        content["transcripts"]?.jsonArray.orEmpty()
                    activity.content = JsonObject(activity.content + content + ("transcripts" to JsonArray(transcripts)))
                }
                call.respondJson(jsonOf("id" to activity.id))
            }

            // The workflows of the signed-in teacher: refused without a Bearer access token.
            post("/workflows") {
                val authorization = call.request.header("Authorization")
                Received.add("workflows", jsonOf("acceptLanguage" to call.request.header("Accept-Language"), "authorization" to authorization))
                if (authorization?.startsWith("Bearer ", ignoreCase = true) != true) {
                    return@post call.respondJson(jsonOf("message" to "No bearer token"), HttpStatusCode.Unauthorized)
                }
                call.respondJson(readData("workflows.json"))
            }
        }
    }

    fun sessionsJson(): JsonArray = synchronized(sessions) {
        JsonArray(
            sessions.values.map {
                jsonOf("id" to it.id, "active" to (it.id == activeSessionId), "activities" to JsonArray(it.activities.map { a -> a.toJson() }))
            },
        )
    }

    private fun Activity.toJson() = jsonOf("id" to id, "type" to type, "content" to content)

    private fun readData(name: String): JsonElement = Json.parseToJsonElement(File(dataDir, "rest/$name").readText())

    private fun parseOrText(text: String): JsonElement =
        runCatching { Json.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }

    private fun searchUrl(query: String) = "https://www.google.com/search?q=" + URLEncoder.encode(query, Charsets.UTF_8)

    private fun matchIds(body: String, text: String, idKey: String): List<JsonPrimitive> {
        val words = text.lowercase().split(' ').filter { it.isNotBlank() }
        return (parseOrText(body) as? JsonArray).orEmpty().mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            val haystack = listOf("title", "url").joinToString(" ") { obj[it]?.jsonPrimitive?.contentOrNull.orEmpty() }.lowercase()
            obj[idKey]?.jsonPrimitive?.intOrNull?.takeIf { words.isNotEmpty() && words.all { it in haystack } }
                ?.let { JsonPrimitive(it) }
        }
    }

    // Text of the image by Debian's tesseract-ocr; null when tesseract is not installed.
    private fun readText(image: ByteArray, languageCode: String?): String? {
        val file = File(workDir, "images/${UUID.randomUUID()}.png").apply { parentFile.mkdirs(); writeBytes(image) }
        try {
            val language = languageCode?.substringBefore('-')?.let { TESSERACT_LANGUAGES[it] }
            val withLanguage = language?.let { runProcess(listOf("tesseract", file.path, "stdout", "-l", it)) }
            val result = withLanguage?.takeIf { it.exitCode == 0 }
                ?: runProcess(listOf("tesseract", file.path, "stdout"))
                ?: return null
            if (result.exitCode != 0) logger.warn { "tesseract failed: ${result.stderr}" }
            return result.stdout.toString(Charsets.UTF_8).trim()
        } finally {
            file.delete()
        }
    }

    companion object {
        private val TESSERACT_LANGUAGES = mapOf(
            "en" to "eng", "es" to "spa", "fr" to "fra", "de" to "deu", "it" to "ita", "pt" to "por", "nl" to "nld",
        )
    }
}
