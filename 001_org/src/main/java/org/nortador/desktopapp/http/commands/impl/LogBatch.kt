package org.nortador.desktopapp.http.commands.impl

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mu.KotlinLogging
import net.logstash.logback.marker.Markers
import org.nortador.desktopapp.http.commands.CommandHandler
import org.nortador.desktopapp.log.LogbackService

/**
 * "logBatch": log entries of the browser extension, a list under the "logBatch" key. Each entry
 * goes to the extension's logger at its "level" (info when absent or unknown) with its "message";
 * the whole entry rides along as the raw JSON field "ceLog".
 */
class LogBatch(
    private val logbackService: LogbackService,
) : CommandHandler {

    private val ceLogger = KotlinLogging.logger(logbackService.chromeExtensionLogger)

    override suspend fun handle(params: JsonObject) {
        // Throws if the message has no "logBatch" key.
        params[name()]!!.jsonArray.forEach { element ->
            val entry = element.jsonObject
            val level = entry["level"]?.jsonPrimitive?.contentOrNull?.lowercase()
            val message = entry["message"]?.jsonPrimitive?.contentOrNull ?: ""
            val marker = Markers.appendRaw("ceLog", entry.toString())
            when (level) {
                "error" -> ceLogger.error(marker, message)
                "warn" -> ceLogger.warn(marker, message)
                "debug" -> ceLogger.debug(marker, message)
                "trace" -> ceLogger.trace(marker, message)
                else -> ceLogger.info(marker, message)
            }
        }
    }
}
