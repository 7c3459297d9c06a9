/*
 * Records Micrometer counters, gauges and timers in one lazily created, process-wide registry,
 * writing every measurement twice: once with only the caller's labels and once with a platform tag
 * added. The singleton's constructor blocks meters named under http.client.requests and attaches
 * the registry to Micrometer's global composite. Timings need startTimer first, then stopTimer
 * with the returned sample; flush pushes buffered data only when the registry is an
 * EMFMetricsRegistry.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.Clock
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Timer
import io.micrometer.core.instrument.config.MeterFilter
import java.util.concurrent.atomic.AtomicReference

class Metric private constructor(
    private val registry: MeterRegistry = EMFMetricsRegistry(
        EMFLoggingRegistryConfig.DEFAULT,
        Clock.SYSTEM
    )
) {

    private val platformDimension = Tag.of("platform", "\$placeHolder")

    /**
     * Each recording method loops over these sets, so counterIncrement(APP_STARTED, listOf("a" to
     * "b")) bumps one counter tagged a=b and a second tagged a=b plus platform.
     */
    private val dimensionSets = listOf(
        listOf(),
        listOf(platformDimension)
    )

    companion object {
        @Volatile private var instance: Metric? = null

        fun instance(): Metric {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from both building a Metric
            // and adding its registry to the global composite.
            return instance ?: synchronized(this) {
                instance ?: Metric().also { instance = it }
            }
        }
    }

    init {
        // The filter is installed before the registry joins the global composite, so no meter with
        // that name prefix can be registered on it first.
        registry.config().meterFilter(MeterFilter.denyNameStartsWith(MetricName.HTTP_CLIENT_REQUESTS.prop))
        Metrics.addRegistry(registry)
    }

    fun flush() {
        (registry as? EMFMetricsRegistry)?.let {
            it.flush()
        }
    }

    fun counterIncrement(metric: MetricName, labels: List<Pair<String, String>>? = listOf()) {
        val additionalDimensions = convertLabelsToTags(labels)
        dimensionSets.forEach {
            registry.counter(metric.prop, additionalDimensions + it).increment()
        }
    }

    fun gaugeValue(
        metric: MetricName,
        value: AtomicReference<Double>,
        labels: List<Pair<String, String>>? = listOf()
    ) {
        val additionalDimensions = convertLabelsToTags(labels)
        dimensionSets.forEach {
            Gauge.builder(metric.prop, value) {
                it.get()
            }
            .strongReference(true)
            .tags(additionalDimensions + it)
            .register(registry)
        }
    }

    fun recordAgentCounter(metric: MetricName, agentName: String, agentVersion: String) {
        val agentNameLabel = "agentName" to agentName
        val agentVersionLabel = "agentVersion" to agentVersion
        // Three calls with growing label lists, each doubled by dimensionSets, give six counter
        // increments per call.
        counterIncrement(metric)
        counterIncrement(metric, listOf(agentNameLabel))
        counterIncrement(metric, listOf(agentNameLabel, agentVersionLabel))
    }

    fun startTimer(): Timer.Sample = Timer.start(registry)

    fun stopTimer(
        metric: MetricName,
        timer: Timer.Sample,
        labels: List<Pair<String, String>>? = listOf()
    ) {
        val additionalDimensions = convertLabelsToTags(labels)

        // Each stop measures from the sample's start to that moment, so the two timers may record
        // slightly different durations.
        dimensionSets.forEach {
            timer.stop(
                getTimerBuilder(metric)
                    .tags(additionalDimensions + it)
                    .register(registry)
            )
        }
    }

    private fun convertLabelsToTags(labels: List<Pair<String, String>>? = listOf()): List<Tag> =
        labels?.map { Tag.of(it.first, it.second) } ?: listOf()

    private fun getTimerBuilder(metric: MetricName) =
        Timer
            .builder(metric.prop)
            // percentiles
            .publishPercentiles(0.50, 0.90, 0.99)
            // histogram
            .publishPercentileHistogram()
}
