package org.nortador.core.analytics

import org.nortador.agent.KeyEvent
import org.nortador.dataplatform.EventBuilder

class AnalyticsRcuButtonActivityLogger(
    override val analyticsLogger: AnalyticsLogger
) : BaseAnalyticsLogger {
    override val eventTypeId: String = "RCUButtonActivity"

    /**
     * Button presses are logged with no request id, unlike agent operations.
     */
    fun log(keyEvent: KeyEvent) {
        val eventBuilder = EventBuilder.create(eventTypeId)
        val buttonMetadata = getButtonMetadata(keyEvent)
        for ((key, value) in buttonMetadata) {
            eventBuilder[key] = value
        }
        log(eventBuilder)
    }

    /**
     * Logs a press of the button [key] on the client [clientId] (null while unknown) running core
     * version [clientVersion].
     */
    fun logRcuButtonActivity(key: String, clientId: String?, clientVersion: String) {
        val eventBuilder = EventBuilder.create(eventTypeId)
            .set("buttonId", key)
            .set("action", KeyEvent.Action.KEY_DOWN.internalName)
            .set("clientVersion", clientVersion)
        clientId?.let { eventBuilder["clientId"] = it }
        log(eventBuilder)
    }

    companion object {
        /**
         * Produce mapped metadata for [KeyEvent].
         *
         * @param keyEvent [KeyEvent] to get metadata for
         * @return [Map] mapping key-event to value
         */
        fun getButtonMetadata(keyEvent: KeyEvent): Map<String, String> {
            // Only two fields are produced, buttonId from keyCode and action from keyAction; other
            // key-event fields are not logged.
            return mutableMapOf<String, String>().apply {
                put("buttonId", keyEvent.keyCode)
                put("action", keyEvent.keyAction)
            }
        }
    }
}
