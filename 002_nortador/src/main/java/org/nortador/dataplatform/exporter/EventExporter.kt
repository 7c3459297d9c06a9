package org.nortador.dataplatform.exporter

import kotlinx.serialization.json.JsonObject

/**
 * Delivers tracked events.
 */
interface EventExporter {
    /**
     * Called once per tracked event with the full object, after encryption.
     */
    fun export(event: JsonObject)
}
