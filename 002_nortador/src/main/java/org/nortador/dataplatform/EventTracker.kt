package org.nortador.dataplatform

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.nortador.dataplatform.encryptor.EventEncryptor
import org.nortador.dataplatform.exporter.EventExporter

/**
 * Turns event builders into events of the product [productName] and hands them to [exporter];
 * the values set as encrypted pass through [encryptor] first.
 */
class EventTracker(
    private val productName: String,
    private val encryptor: EventEncryptor,
    private val exporter: EventExporter,
) {
    /**
     * Each call stamps a new random eventId and the current time in epoch milliseconds, so
     * tracking the same builder twice gives two distinct events.
     */
    fun track(eventBuilder: EventBuilder) {
        val event = buildMap {
            put("eventId", JsonPrimitive(UUID.randomUUID().toString()))
            put("productName", JsonPrimitive(productName))
            put("eventTypeId", JsonPrimitive(eventBuilder.eventTypeId))
            // With no requestId the key is left out rather than set to null.
            eventBuilder.requestId?.let { put("requestId", JsonPrimitive(it)) }
            put("timestamp", JsonPrimitive(Instant.now().toEpochMilli()))
            put("data", eventBuilder.dataJson())
            val encrypted = eventBuilder.encryptedValues()
            // encryptedData appears only when there are values to encrypt. Each value is encrypted
            // on its own and keeps its key.
            if (encrypted.isNotEmpty()) {
                put("encryptedData", JsonObject(encrypted.mapValues { (_, value) -> JsonPrimitive(encryptor.encrypt(value)) }))
            }
        }
        exporter.export(JsonObject(event))
    }
}
