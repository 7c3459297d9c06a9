/*
 * Runs the app's embedded Netty HTTP server and configures it. HttpServer.start boots the engine
 * on the configured host and port, with websocketBrowserExtensionServer as its only module. That
 * module gets its dependencies from Koin, installs the WebSocket, template, JSON, error, CORS,
 * call-logging and rate-limit plugins, and then mounts the route groups. Only the browser
 * WebSocket routes are wrapped in the rate limiter. Any exception a route throws reaches the
 * StatusPages handler, which uses getLoggerForErrorInCall to pick where to log it and uses the
 * request path to pick the response.
 */
package org.nortador.desktopapp.http

import freemarker.cache.ClassTemplateLoader
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.freemarker.FreeMarker
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.ratelimit.RateLimit
import io.ktor.server.plugins.ratelimit.rateLimit
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.time.Duration
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.koin.ktor.ext.inject
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.routes.authRoutes
import org.nortador.desktopapp.http.routes.diagnosticRoutes
import org.nortador.desktopapp.http.routes.healthRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCRoutes
import org.nortador.desktopapp.http.routes.interInstanceIPCWebSocketRoutes
import org.nortador.desktopapp.http.routes.internalRoutes
import org.nortador.desktopapp.http.routes.pingRoute
import org.nortador.desktopapp.http.routes.webSocketRoutes
import org.nortador.desktopapp.http.routes.windowManagementRoutes
import org.nortador.desktopapp.http.routes.workflowRoutes
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.storage.DeviceDataDao

class HttpServer(private val config: StageConfig) {

  private val logger = KotlinLogging.logger {}

  /**
   * Starts the engine without blocking the caller and returns it so the caller can stop it later.
   */
  fun start(): ApplicationEngine {
    logger.info { "Starting HttpServer: ${config.applicationConfig.serverHost}:${config.applicationConfig.serverPort}" }
    return embeddedServer(
      Netty,
      port = config.applicationConfig.serverPort,
      host = config.applicationConfig.serverHost,
      module = Application::websocketBrowserExtensionServer
    ).start()
  }
}

fun Application.websocketBrowserExtensionServer() {

    // Each delegate resolves its instance lazily on first use, so these definitions must be
    // registered in Koin before the module runs.
    val config: StageConfig by inject()
    val deviceDataDao: DeviceDataDao by inject()
    val logbackService: LogbackService by inject()
    val browserWebSocketRateLimiter: BrowserWebSocketRateLimiter by inject()

    val appConfig = config.applicationConfig

    // The config values are whole seconds; for example, a serverPingPeriod of 15 gives a ping
    // every 15000 ms.
    val pingPeriodDuration = Duration.ofSeconds(appConfig.serverPingPeriod)
    val timeoutDuration = Duration.ofSeconds(appConfig.serverTimeout)

    install(WebSockets) {
        pingPeriodMillis = pingPeriodDuration.toMillis()
        timeoutMillis = timeoutDuration.toMillis()
        // Frames of any size are accepted and outgoing frames are sent unmasked; typed frames are
        // converted with the default Json instance.
        maxFrameSize = Long.MAX_VALUE
        masking = false
        contentConverter = KotlinxWebsocketSerializationConverter(Json)
    }

    install(FreeMarker) {
        val classLoader = this.javaClass
        // Templates are read from the /templates folder on the classpath.
        templateLoader = ClassTemplateLoader(classLoader, "/templates")
    }

    install(ContentNegotiation) {
        // With explicitNulls = false, null properties are left out of encoded JSON and missing
        // nullable fields decode as null.
        json(Json { explicitNulls = false })
    }

    install(StatusPages) {
        exception<Throwable> { call, cause ->
            if(call.request.path() != "/") { // errors on the root path are not reported
                val loggerName = getLoggerForErrorInCall(call, logbackService)
                val logger = KotlinLogging.logger(loggerName)
                logger.error("Error processing HTTP request ${call.request.path()}: ${cause.message}", cause)

                // The response depends on the path: the auth and logout completion pages redirect
                // the browser to the configured error page with a temporary redirect, /workflows
                // answers 401, and every other path gets a plain-text 500.
                when (call.request.path()) {
                    in listOf("/authcompleted", "/logoutcompleted") -> {
                        call.respondRedirect(config.environmentConfig.teacherPortalErrorRedirectUrl, permanent = false)
                    }

                    "/workflows" -> {
                        call.respond(HttpStatusCode.Unauthorized)
                    }

                    else -> {
                        call.respondText("Error processing request", status = HttpStatusCode.InternalServerError)
                    }
                }
            }
        }
    }


    install(CORS) {
        val hosts = config.environmentConfig.serverAllowedHosts
        // A literal "*" entry opens CORS to any origin and ignores the other entries; otherwise
        // each listed host is allowed individually.
        if(hosts.contains("*")) {
            anyHost()
        } else {
            hosts.forEach { allowHost(it) }
        }
        // Besides the CORS defaults, only the Content-Type and Origin request headers pass the
        // check.
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Origin)
    }

    install(CallLogging) {
        disableDefaultColors()
        // Reads the device record on each logged call and puts its deviceId into the MDC under
        // deviceIdMDCKey.
        mdc(deviceIdMDCKey) {
            val deviceData = deviceDataDao.get()
            deviceData.deviceId
        }
    }

    install(RateLimit) {
        // An unnamed register sets the default limiter, and the provider hands back the same
        // injected instance for every call, so all rate-limited calls share one budget.
        register {
            rateLimiter { _, _ -> browserWebSocketRateLimiter }
        }
    }

    routing {
        pingRoute()
        authRoutes()
        healthRoutes()
        diagnosticRoutes()
        internalRoutes()
        workflowRoutes()
        windowManagementRoutes()
        interInstanceIPCRoutes()
        interInstanceIPCWebSocketRoutes()
        // Only the browser WebSocket routes are rate limited; the routes above, including the
        // inter-instance WebSocket routes, are not.
        rateLimit {
            webSocketRoutes()
        }

    }
}

/**
 * Returns a logger name: errors on /authcompleted go to the name LogbackService supplies as
 * crashLogger, and errors on every other path go to HttpServer's fully qualified class name.
 */
fun getLoggerForErrorInCall(call: ApplicationCall, logbackService: LogbackService): String {
    // Routes with a custom error handler have their errors logged to a specific file appender
    return if (call.request.path() == "/authcompleted") {
        logbackService.crashLogger
    } else {
        HttpServer::class.qualifiedName!!
    }
}
