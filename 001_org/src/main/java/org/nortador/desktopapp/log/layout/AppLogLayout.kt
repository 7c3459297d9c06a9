/*
 * Renders each logback event as one JSON line: event fields, an optional error block, marker
 * fields, then a "context" object with platform, app version, device id, user identity, connection
 * state, space id and MDC values. The access token, connected flag and connection state are
 * collected eagerly into StateFlows in the given scope, so each event reads their latest value
 * without suspending; before a first emission they read null, false and Idle. App version and
 * device id are read once, at construction, and never refreshed.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.StackTraceElementProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonObject
import net.logstash.logback.marker.RawJsonAppendingMarker
import org.nortador.core.ClientCore
import org.nortador.core.Connected
import org.nortador.core.Idle
import org.nortador.core.isConnected
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import java.util.UUID

class AppLogLayout(
    coroutineScope: CoroutineScope,
    clientCore: ClientCore,
    loginState: ObserveLoginStateUseCase,
    stageConfig: StageConfig,
    deviceDataDao: DeviceDataDao
) : EventLayout {
    private val token = loginState.accessToken.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    private val isConnected = clientCore.isConnected.stateIn(coroutineScope, SharingStarted.Eagerly, false)
    private val connectionState = clientCore.connectionState.stateIn(coroutineScope, SharingStarted.Eagerly, Idle)

    private val appVersion = stageConfig.applicationConfig.appVersion.toJsonElement()
    private val deviceId = deviceDataDao.get().deviceId.toJsonElement()

    override fun getEventAsJson(event: ILoggingEvent) = buildJsonObject {
        // A fresh random id per call, so formatting the same event twice yields different ids.
        put("uuid", UUID.randomUUID().toString().toJsonElement())
        put("timestamp", event.timeStamp.toJsonElement())
        put("message", event.formattedMessage.toJsonElement())
        put("thread", event.threadName.toJsonElement())
        put("logger", event.loggerName.toJsonElement())
        put("level", event.level.toString().toJsonElement())
        // Only present when the event carries a throwable; only its top-level class, message and
        // frames are written, and stacktrace is null when no frame array exists.
        event.throwableProxy?.let { proxy ->
            put(
                "error", mapOf(
                    "cause" to proxy.className,
                    "message" to proxy.message,
                    "stacktrace" to proxy.stackTraceElementProxyArray?.map(StackTraceElementProxy::toString)
                ).toJsonElement()
            )
        }
        addMarkers(event)
        putJsonObject("context") {
            put("platform", HostOS.hostOs.name.toJsonElement())
            put("appVersion", appVersion)
            put("deviceId", deviceId)
            // With no token both userId and userSubId come out from a null JWT.
            val jwt = token.value?.let(::JWTToken)
            put("userId", jwt?.let(::getUserId).toJsonElement())
            put("userSubId", jwt?.subject.toJsonElement())
            // Driven by the isConnected flag, not by connectionState.
            put("connectionState", if (isConnected.value) "Connected".toJsonElement() else "Disconnected".toJsonElement())
            put(
                "spaceId", connectionState.value.let {
                    // Any state other than Connected yields the text "null", not a JSON null.
                    if (it is Connected) it.spaceId.toJsonElement()
                    else "null".toJsonElement()
                }
            )
            // MDC keys share the context object, so a key such as "platform" replaces the value
            // put above.
            event.mdcPropertyMap?.forEach { (key, value) ->
                put(key, value.toJsonElement())
            }
        }
    }.toString() + "\n"

    /**
     * Every marker on the event must be a RawJsonAppendingMarker or the cast throws; each marker's
     * field is copied from the getMarkers JSON only when that object has it.
     */
    private fun JsonObjectBuilder.addMarkers(event: ILoggingEvent) {
        getMarkers(event)?.let { markersJson ->
            event.markerList
                .map { it as RawJsonAppendingMarker }
                .forEach { rawJsonMarker ->
                    val fieldName = rawJsonMarker.fieldName
                    markersJson.jsonObject[fieldName]?.let { json ->
                        put(fieldName, json)
                    }
                }
        }
    }
}
