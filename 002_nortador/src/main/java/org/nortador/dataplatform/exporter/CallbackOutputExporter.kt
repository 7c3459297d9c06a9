package org.nortador.dataplatform.exporter

import kotlinx.serialization.json.JsonObject

/**
 * Hands each event to [callback].
 */
class CallbackOutputExporter(private val callback: (JsonObject) -> Unit) : EventExporter {
    /**
     * Runs on the caller's thread, so an exception from the callback reaches whoever called track.
     */
    override fun export(event: JsonObject) = callback(event)
}
