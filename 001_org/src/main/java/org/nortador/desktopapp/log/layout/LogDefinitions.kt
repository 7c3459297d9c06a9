/*
 * Defines the field names of JSON log events and helpers that turn values, logstash markers and
 * access-token claims into kotlinx JSON elements. Layouts put values under these keys;
 * toJsonElement is the shared converter, getMarkers carries Jackson output into kotlinx JSON, and
 * getUserId pulls an id out of a token's claims.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonFactory

import java.io.ByteArrayOutputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

import kotlin.reflect.full.createType

import net.logstash.logback.composite.loggingevent.LogstashMarkersJsonProvider
import net.logstash.logback.util.SimpleObjectJsonGeneratorDelegate

import org.nortador.desktopapp.coresdk.JWTToken

/**
 * Keys of the log event object; LOG_EVENT_MESSAGE and LOG_EVENT_ERROR_MESSAGE are the same text,
 * so one object holding both would keep only the last one put.
 */
internal const val LOG_EVENT_ID = "uuid"
internal const val LOG_EVENT_TIMESTAMP = "timestamp"
internal const val LOG_EVENT_MESSAGE = "message"
internal const val LOG_EVENT_THREAD = "thread"
internal const val LOG_EVENT_LOGGER = "logger"
internal const val LOG_EVENT_LEVEL = "level"
internal const val LOG_EVENT_ERROR = "error"
internal const val LOG_EVENT_ERROR_CAUSE = "cause"
internal const val LOG_EVENT_ERROR_MESSAGE = "message"
internal const val LOG_EVENT_ERROR_STACK_TRACE = "stacktrace"
internal const val LOG_EVENT_CONTEXT = "context"

internal const val LOG_EVENT_PLATFORM = "platform"
internal const val LOG_EVENT_ARCH = "arch"
internal const val LOG_EVENT_OS_VERSION = "osVersion"
internal const val LOG_EVENT_APP_VERSION = "appVersion"
internal const val LOG_EVENT_DEVICE_ID = "deviceId"
internal const val LOG_EVENT_USER_SUB_ID = "userSubId"
internal const val LOG_EVENT_USER_ID = "userId"
internal const val LOG_EVENT_CONNECTION_STATE = "connectionState"
internal const val LOG_EVENT_SPACE_ID = "spaceId"

internal const val USER_ID_PREFIX = "https://vendor.example/identity/user/"

/**
 * Works recursively: array and list items and map values are converted in turn, map keys become
 * their toString, null becomes JsonNull, and any other value is encoded with the kotlinx
 * serializer found for its runtime class.
 */
internal fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Array<*> -> JsonArray(map { it.toJsonElement() })
    is List<*> -> JsonArray(map { it.toJsonElement() })
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
    else -> Json.encodeToJsonElement(serializer(this::class.createType()), this)
}

// Renders the event's logstash markers as a JSON object, or null when the event has none.
internal fun getMarkers(event: ILoggingEvent): JsonElement? {
    if (event.markerList == null) return null

    // The provider writes markers through Jackson into a byte buffer, wrapped in one object, and
    // the result is parsed back so callers get a kotlinx element.
    val outputStream = ByteArrayOutputStream()
    SimpleObjectJsonGeneratorDelegate(JsonFactory().createGenerator(outputStream, JsonEncoding.UTF8)).apply {
        writeStartObject()
        LogstashMarkersJsonProvider().writeTo(this, event)
        writeEndObject()
        // Flushing pushes the generator's buffered bytes into the stream; without it the buffer
        // could be read incomplete.
        flush()
    }
    return Json.parseToJsonElement(outputStream.toString())
}

/**
 * Takes the last claim that starts with USER_ID_PREFIX and removes the prefix, so the prefix
 * followed by abc gives abc; null when no claim matches.
 */
internal fun getUserId(jwt: JWTToken): String? =
    jwt.cognitoClaims.lastOrNull { it.startsWith(USER_ID_PREFIX) }?.replace(USER_ID_PREFIX, "")
