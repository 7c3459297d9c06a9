/*
 * Acts as a CloudWatch EMF environment that writes each serialized metrics event as an info line
 * to a logger named by LogbackService. The name is resolved through Koin when the object is built,
 * so LogbackService must already be available from Koin then.
 */
package org.nortador.desktopapp.metrics

import com.fasterxml.jackson.core.JsonProcessingException

import java.util.concurrent.CompletableFuture

import mu.KLogger
import mu.KotlinLogging

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.desktopapp.log.LogbackService

import software.amazon.cloudwatchlogs.emf.environment.Environment
import software.amazon.cloudwatchlogs.emf.model.MetricsContext
import software.amazon.cloudwatchlogs.emf.sinks.ISink

class EMFMetricsEnvironment : Environment {

  // Resolved once through a throwaway Koin component
  private val technicalMetricsLoggerName: String = object : KoinComponent {
    val value: LogbackService by inject { parametersOf(null) }
  }.value.technicalMetricsLogger
  private val logger: KLogger = KotlinLogging.logger(technicalMetricsLoggerName)

  override fun probe(): Boolean = false

  override fun getName(): String = "desktop-app"

  override fun getType(): String = "Unknown"

  /**
   * Yields "desktop-app-metrics".
   */
  override fun getLogGroupName(): String = name + "-metrics"

  override fun configureContext(context: MetricsContext?) {
    // default NOOP
  }

  override fun getSink(): ISink {
    return object : ISink {
      override fun accept(context: MetricsContext?) {
        try {
          // A null context throws here, and that error is not caught. If serialization fails,
          // nothing from this context is logged.
          for (event in context!!.serialize()) {
            logger.info { event }
          }
        } catch (e: JsonProcessingException) {
          println("Failed to serialize a MetricsContext: $e")
        }
      }

      /**
       * Nothing is buffered, so shutdown completes immediately.
       */
      override fun shutdown(): CompletableFuture<Void?> {
        return CompletableFuture.completedFuture(null)
      }
    }
  }
}
