/*
 * A Ktor client plugin that times each outgoing request and counts failed ones through Metric. A
 * send-pipeline interceptor starts a timer and stores the sample in the request attributes, and a
 * receive-pipeline interceptor reads it back when the response arrives. The receive interceptor
 * counts 4xx and 5xx responses as errors and then stops the timer. If sending throws, the send
 * interceptor records the error and stops the timer itself before rethrowing. Callers can add
 * label tags per request with appendMetricAttribute, and every metric also carries a route tag.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.request
import io.ktor.client.utils.unwrapCancellationException
import io.ktor.http.Url
import io.ktor.util.AttributeKey
import io.ktor.util.Attributes
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.pipeline.PipelinePhase
import io.micrometer.core.instrument.Timer
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import software.amazon.awssdk.http.HttpStatusFamily

class KtorClientMicrometerMetrics {

  private fun getLabels(
    url: Url,
    method: String,
    status: Int,
    throwable: Throwable?,
    additionalAttributes: Map<String, String>
  ): List<Pair<String, String>> {
    val parameters = mutableMapOf(
      "host" to url.host,
      "path" to URLDecoder.decode(url.encodedPath, StandardCharsets.UTF_8),
      "method" to method,
      "status" to status.toString()
    )

    if (throwable != null) {
      parameters["throwable"] = throwable::class.java.simpleName
    }

    // Extra attributes are merged last, so a key such as host or status supplied there replaces
    // the built-in label. The path label is URL-decoded, so /a%20b becomes "/a b", while the
    // default route label keeps the encoded form.
    return (parameters + additionalAttributes).map {
      it.key to it.value
    }
  }

  private fun stopTimer(
    sample: Timer.Sample,
    url: Url,
    method: String,
    status: Int,
    throwable: Throwable?,
    additionalAttributes: Map<String, String>
  ) {

    val labels = getLabels(
      url = url,
      method = method,
      status = status,
      throwable = throwable,
      additionalAttributes = additionalAttributes
    )

    Metric.instance().stopTimer(
      metric = MetricName.HTTP_CLIENT_REQUESTS,
      timer = sample,
      labels = labels
    )
  }

  private fun recordError(
    url: Url,
    method: String,
    status: Int,
    throwable: Throwable?,
    additionalAttributes: Map<String, String>
  ) {

    val labels = getLabels(
      url = url,
      method = method,
      status = status,
      throwable = throwable,
      additionalAttributes = additionalAttributes
    )

    Metric.instance().counterIncrement(
      metric = MetricName.HTTP_ERROR_CLIENT_REQUEST,
      labels = labels
    )
  }

  class Config {
    val timeRequests: Boolean = false
  }

  companion object Feature : HttpClientPlugin<Config, KtorClientMicrometerMetrics> {

    override val key = AttributeKey<KtorClientMicrometerMetrics>("ClientMetrics")

    private val additionalAttributesKey =
      AttributeKey<Map<String, String>>("ClientMetricsAdditionalTags")

    internal val sampleAttributeKey = AttributeKey<Timer.Sample>("TimerSample")

    private val monitoringPhase = PipelinePhase("Monitoring")

    /**
     * Builds a new map on each call, so repeated calls accumulate tags and a repeated key keeps
     * its latest value.
     */
    fun Attributes.appendMetricAttribute(key: String, value: String) {
      val existingMap = getOrNull(additionalAttributesKey) ?: mapOf()
      put(
        key = additionalAttributesKey,
        value = existingMap + mapOf(key to value)
      )
    }

    /**
     * Runs the configuration block and returns a fresh plugin instance for each client install.
     */
    override fun prepare(block: Config.() -> Unit): KtorClientMicrometerMetrics {
      Config().apply(block)
      return KtorClientMicrometerMetrics()
    }

    override fun install(plugin: KtorClientMicrometerMetrics, scope: HttpClient) {

      // The custom Monitoring phase sits directly after Before, so timing stops before the later
      // receive phases run.
      scope.receivePipeline.insertPhaseAfter(HttpReceivePipeline.Phases.Before, monitoringPhase)

      scope.sendPipeline.intercept(HttpSendPipeline.Monitoring) {
        // The sample is stored before proceeding so that the receive interceptor can stop this
        // same timer when a response comes back.
        val sample = Metric.instance().startTimer()

        try {
          context.attributes.put(sampleAttributeKey, sample)
          proceed()
        } catch (cause: Throwable) {

          val url = context.url.build()
          // Because no HTTP status was received, a request timeout is labelled 504 and any other
          // failure 500.
          val errorCode = when(cause) {
            is HttpRequestTimeoutException -> 504
            else -> 500
          }

          plugin.recordError(
            url = url,
            method = context.method.value,
            status = errorCode,
            throwable = cause,
            additionalAttributes = resolveAttributes(this, url, context.attributes)
          )

          plugin.stopTimer(
            sample = sample,
            url = url,
            method = context.method.value,
            status = errorCode,
            throwable = cause,
            additionalAttributes = resolveAttributes(this, url, context.attributes)
          )

          // Rethrows so the caller still sees the failure, unwrapped from any cancellation wrapper
          // Ktor added.
          throw cause.unwrapCancellationException()
        }
      }

      scope.receivePipeline.intercept(monitoringPhase) {
        val url = it.call.request.url
        // HttpStatusFamily groups a status code by its hundreds digit; for example, 404 is
        // CLIENT_ERROR and 503 is SERVER_ERROR.
        val family = HttpStatusFamily.of(it.call.response.status.value)

        when {
          // client or server error responses are also counted as errors
          family.isOneOf(HttpStatusFamily.CLIENT_ERROR, HttpStatusFamily.SERVER_ERROR) -> {
            plugin.recordError(
              url = url,
              method = it.request.method.value,
              status = it.call.response.status.value,
              throwable = null,
              additionalAttributes = resolveAttributes(this, url, it.request.attributes)
            )
          }
        }

        // This runs for every response, so an error response is both counted and timed.
        plugin.stopTimer(
          sample = it.request.attributes[sampleAttributeKey],
          url = url,
          method = it.request.method.value,
          status = it.call.response.status.value,
          throwable = null,
          additionalAttributes = resolveAttributes(this, url, it.request.attributes)
        )

        proceed()
      }
    }

    /**
     * Returns the tags the caller added to this request, plus a route tag set to the encoded path
     * unless the caller already supplied one.
     */
    private fun resolveAttributes(
      pipelineContext: PipelineContext<*, *>,
      url: Url,
      attributes: Attributes
    ): Map<String, String> {
      val clientAttributes = attributes.getOrNull(additionalAttributesKey) ?: mapOf()

      // if the client didn't provide a route, fill one in for them
      if (!clientAttributes.containsKey("route")) {
        return clientAttributes + mapOf("route" to url.encodedPath)
      }

      return clientAttributes
    }
  }
}
