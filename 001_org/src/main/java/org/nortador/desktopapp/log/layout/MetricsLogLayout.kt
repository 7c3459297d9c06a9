/*
 * Formats each logging event as a single-line JSON object for metrics, combining the event message
 * with user, host and app details. The access token is observed as a state flow so the current
 * user can be read synchronously for each event, while app version and device id are read once
 * when the layout is built.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

class MetricsLogLayout(
    coroutineScope: CoroutineScope,
    loginState: ObserveLoginStateUseCase,
    stageConfig: StageConfig,
    deviceDataDao: DeviceDataDao
) : EventLayout {

    /**
     * Started eagerly with a null initial value, so events logged before the first token emission
     * carry null user fields.
     */
    private val token = loginState.accessToken.stateIn(coroutineScope, SharingStarted.Eagerly, null)
    private val appVersion = stageConfig.applicationConfig.appVersion.toJsonElement()
    private val deviceId = deviceDataDao.get().deviceId.toJsonElement()

    override fun getEventAsJson(event: ILoggingEvent): String {
        var userId: String? = null
        var userSubId: String? = null
        return buildJsonObject {
            try {
                // A message that parses as a JSON object is spread into top-level fields, so
                // {"a":1} gives key a; plain text or JSON that is not an object throws and is
                // stored whole under message.
                Json.parseToJsonElement(event.message).jsonObject.forEach { (k, v) ->
                    put(k, v)
                }
            } catch (e: Throwable) {
                put(LOG_EVENT_MESSAGE, event.message.toJsonElement())
            }

            token.value?.let {
                JWTToken(it).apply {
                    userId = getUserId(this)
                    userSubId = subject
                }
            }
            // These keys are put after the message fields, so they replace any same-named keys the
            // message carried.
            put(LOG_EVENT_USER_ID, userId.toJsonElement())
            put(LOG_EVENT_USER_SUB_ID, userSubId.toJsonElement())
            put(LOG_EVENT_PLATFORM, HostOS.hostOs.name.toJsonElement())
            put(LOG_EVENT_ARCH, HostOS.hostRealArch.toJsonElement())
            put(LOG_EVENT_OS_VERSION, HostOS.hostOs.version.toJsonElement())

            put(LOG_EVENT_APP_VERSION, appVersion)
            put(LOG_EVENT_DEVICE_ID, deviceId)
        }.toString() + "\n"
    }
}
