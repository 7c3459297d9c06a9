/*
 * Registers HTTP GET routes for diagnostics: a summary from the diagnostic service, an HTML page
 * describing the checkers, running one checker by numeric id, and zipping and uploading the log
 * directory. Dependencies are injected lazily from Koin and used by each request handler.
 */
package org.nortador.desktopapp.http.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.freemarker.FreeMarkerContent
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.log.LogFileUploader
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.DiagnosticService
import org.nortador.diagnostics.DiagnosticsRunner
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

fun Route.diagnosticRoutes() {
    val diagnosticService by inject<DiagnosticService>()
    val diagnostics by inject<DiagnosticsRunner>()
    val stageConfig by inject<StageConfig>()
    val logsDirectoryPackager by inject<LogsDirectoryPackager>()
    val getDeviceId by inject<GetDeviceId>()

    get("/diagnostic") {
        call.respond(diagnosticService.getDiagnostic())
    }

    get("/diagnostics") {
        // The template receives the checker count and a JSON string of every checker's
        // configuration, both read from diagnostics.all().
        call.respond(
            FreeMarkerContent(
                "diagnostics/index.html", mapOf(
                    "baseUrl" to stageConfig.environmentConfig.nortadorRestServicesUrl,
                    "checkers" to diagnostics.all().size,
                    "checkerMessages" to Json.encodeToString(diagnostics.all().map { it.configuration() })
                )
            )
        )
    }

    get("/diagnostics/{checkerId}") {
        // A missing parameter makes the lambda itself throw NotFoundException instead of building
        // a message.
        val checkerId = requireNotNull(call.parameters["checkerId"]?.toInt()) { throw NotFoundException() }
        call.respond(diagnostics.check(checkerId))
    }

    get("/diagnostics/logs") {
        // Ktor ranks the constant logs segment above {checkerId}, so this path never reaches the
        // numeric parser.
        val zipFile = File.createTempFile("logs-", ".zip")
        logsDirectoryPackager.zipLogs(zipFile)

        // The object name combines the device id with a 14-digit timestamp, from year down to
        // second.
        val fileNameInS3 = "logs-${getDeviceId()}-${
            LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }.zip"
        // A null key from upload yields a 500 response; otherwise the key is returned as plain
        // text.
        LogFileUploader().upload(zipFile, fileNameInS3)?.let { key ->
            call.respondText(key)
        } ?: call.respond(HttpStatusCode.InternalServerError)
    }
}
