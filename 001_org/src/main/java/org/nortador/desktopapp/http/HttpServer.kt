package org.nortador.desktopapp.http

import io.ktor.server.application.Application
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig

class HttpServer(private val config: StageConfig) {

  private val logger = KotlinLogging.logger {}

  fun start(): ApplicationEngine {
    logger.info { "Starting HttpServer: ${config.applicationConfig.serverHost}:${config.applicationConfig.serverPort}" }
    // The call blocks only until the engine is started, and the returned engine is what callers
    // use to stop it.
    return embeddedServer(
      Netty,
      port = config.applicationConfig.serverPort,
      host = config.applicationConfig.serverHost,
      module = Application::websocketBrowserExtensionServer
    ).start()
  }
}
