package org.nortador.dataplatform

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One analytics event of type [eventTypeId], optionally tied to the request [requestId]; values are
 * set by key, later values replacing earlier ones. Values set with [setEncrypted] are encrypted by
 * the [EventTracker] that tracks the event.
 */
class EventBuilder private constructor(
    val eventTypeId: String,
    val requestId: String?,
) {
    /**
     * LinkedHashMap keeps insertion order, so a replaced key keeps its first position.
     */
    private val data = LinkedHashMap<String, JsonElement>()
    private val encryptedData = LinkedHashMap<String, String>()

    operator fun set(key: String, value: String): EventBuilder = put(key, JsonPrimitive(value))
    operator fun set(key: String, value: Int): EventBuilder = put(key, JsonPrimitive(value))
    operator fun set(key: String, value: Long): EventBuilder = put(key, JsonPrimitive(value))
    operator fun set(key: String, value: Boolean): EventBuilder = put(key, JsonPrimitive(value))
    /**
     * This embeds a copy of value's plain data taken now: later sets on value are not reflected,
     * and its encrypted values are not carried.
     */
    operator fun set(key: String, value: EventBuilder): EventBuilder = put(key, value.dataJson())
    operator fun set(key: String, value: List<EventBuilder>): EventBuilder = put(key, JsonArray(value.map { it.dataJson() }))

    fun setModalityType(modalityType: ModalityType): EventBuilder = set(MODALITY_TYPE, modalityType.name)
    fun setOutcomeType(outcomeType: OutcomeType): EventBuilder = set(OUTCOME_TYPE, outcomeType.name)

    fun setAgent(agentName: String, agentVersion: String): EventBuilder =
        set(AGENT_NAME, agentName).set(AGENT_VERSION, agentVersion)

    fun setOperation(operation: String): EventBuilder = set(OPERATION, operation)
    fun setAction(action: String): EventBuilder = set(ACTION, action)
    fun setIntent(intent: String): EventBuilder = set(INTENT, intent)

    /**
     * Encrypted values are kept apart from the plain data, so a key may be set in both.
     */
    fun setEncrypted(key: String, value: String): EventBuilder {
        encryptedData[key] = value
        return this
    }

    /**
     * The plain values; nested builders contribute only these.
     */
    internal fun dataJson(): JsonObject = JsonObject(data.toMap())

    /**
     * This returns a copy, so later sets do not change a map already handed out.
     */
    internal fun encryptedValues(): Map<String, String> = encryptedData.toMap()

    private fun put(key: String, value: JsonElement): EventBuilder {
        data[key] = value
        return this
    }

    companion object {
        const val MODALITY_TYPE = "modalityType"
        const val OUTCOME_TYPE = "outcomeType"
        const val AGENT_NAME = "agentName"
        const val AGENT_VERSION = "agentVersion"
        const val OPERATION = "operation"
        const val ACTION = "action"
        const val INTENT = "intent"

        fun create(eventTypeId: String, requestId: String? = null): EventBuilder = EventBuilder(eventTypeId, requestId)
    }
}
