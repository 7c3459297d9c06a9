/*
 * Adapts Micrometer's step registry so that each publish writes all registered meters as
 * CloudWatch Embedded Metric Format entries through the EMF MetricsLogger. On publish, a single
 * Batch fixes one timestamp and groups meters by their convention tags. Each group gets its own
 * logger, whose dimensions come from sanitized tags. Each meter is matched by type to a Batch
 * method that turns it into named data points, and those points are put on the group's logger. The
 * loggers are flushed only when the config is enabled, and publishing runs on the thread started
 * in init.
 */
package org.nortador.desktopapp.metrics

import io.github.oshai.kotlinlogging.KotlinLogging
import io.micrometer.cloudwatch2.CloudWatchNamingConvention
import io.micrometer.core.instrument.Clock
import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.DistributionSummary
import io.micrometer.core.instrument.FunctionCounter
import io.micrometer.core.instrument.FunctionTimer
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.LongTaskTimer
import io.micrometer.core.instrument.Meter
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.TimeGauge
import io.micrometer.core.instrument.Timer
import io.micrometer.core.instrument.step.StepMeterRegistry
import io.micrometer.core.instrument.util.NamedThreadFactory

import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.withSign

import org.apache.commons.lang3.CharUtils

import software.amazon.cloudwatchlogs.emf.exception.DimensionSetExceededException
import software.amazon.cloudwatchlogs.emf.exception.InvalidDimensionException
import software.amazon.cloudwatchlogs.emf.logger.MetricsLogger
import software.amazon.cloudwatchlogs.emf.model.DimensionSet
import software.amazon.cloudwatchlogs.emf.model.Unit

private const val NAMESPACE = "desktop-app"
/**
 * Lower bound for the magnitude of any non-zero value that is written; see clampMetricValue.
 */
private const val MINIMUM_ALLOWED_VALUE = 8.51592e-109
/**
 * Upper bound for the magnitude of written values; infinite values are clamped down to it.
 */
private const val MAXIMUM_ALLOWED_VALUE = 1.174271E108
/**
 * Only used to report dropped dimensions, at debug level.
 */
private val invalidTagValueLogger = KotlinLogging.logger {}

// Keeps only printable ASCII characters in the tag key and value
fun Tag.sanitize(): Tag {
    // Characters are removed, not replaced, so a key "a\tb" becomes "ab".
    val sanitizedKey = this.key.filter { CharUtils.isAsciiPrintable(it) }
    val sanitizedValue = this.value.filter { CharUtils.isAsciiPrintable(it) }
    return Tag.of(sanitizedKey, sanitizedValue)
}

/**
 * The config is kept in its own field because publish reads enabled() from it, while Micrometer's
 * config() supplies the naming convention.
 */
class EMFMetricsRegistry(
    private val config: EMFLoggingRegistryConfig = EMFLoggingRegistryConfig.DEFAULT,
    clock: Clock,
) : StepMeterRegistry(config, clock) {

    /**
     * Maps each unit's lowercased string form to the unit, so toUnit can match case-insensitively;
     * UNKNOWN_TO_SDK_VERSION is left out so no base unit string resolves to it.
     */
    private val unitByLowercaseValue = Unit.entries
        .filterNot { it == Unit.UNKNOWN_TO_SDK_VERSION }
        .associateBy { it.toString().lowercase() }

    init {
        // Set before start so names and convention tags built by the publishing thread already use
        // the CloudWatch convention.
        config().namingConvention(CloudWatchNamingConvention())
        start(NamedThreadFactory("emf-logging-metrics-publisher"))
    }

    fun flush() {
        // Lets callers publish on demand, outside the step schedule; the enabled check in publish
        // still applies.
        publish()
    }

    override fun publish() {
        // When disabled, no loggers or data points are built at all.
        if (config.enabled()) {
            metricsLoggers().forEach { it.flush() }
        }
    }

    override fun getBaseTimeUnit(): TimeUnit = TimeUnit.MILLISECONDS

    // One logger per distinct set of convention tags.
    private fun metricsLoggers(): List<MetricsLogger> {
        // One Batch per publish, so every logger and data point in this publish carries the same
        // wall-clock timestamp.
        val batch = Batch(config = config(), standardUnitByLowercaseValue = unitByLowercaseValue, baseTimeUnit = baseTimeUnit, clock = clock)

        // Meters with equal convention tag lists share a logger: two meters tagged env=prod go to
        // one logger, and a third tagged env=dev gets a second one.
        return meters.groupBy { it.id.getConventionTags(config().namingConvention()) }.map { (tags, meters) ->
            prepareMetricsLogger(tags, batch.timestamp).apply {
                // match calls exactly one of the lambdas according to the meter's type. NaN values
                // come back as null (a null entry from metricData, or an empty list elsewhere),
                // and filterNotNull drops them before putMetric.
                meters.flatMap { meter ->
                    meter.match({ batch.gaugeData(it) }, { batch.counterData(it) }, { batch.timerData(it) }, { batch.summaryData(it) },
                        { batch.longTaskTimerData(it) }, { batch.timeGaugeData(it) }, { batch.functionCounterData(it) },
                        { batch.functionTimerData(it) }, { batch.metricData(it) })
                }.filterNotNull().forEach { putMetric(it.key, it.value, it.unit) }
            }
        }.toList()
    }

    private fun prepareMetricsLogger(tags: List<Tag>, timestamp: Instant): MetricsLogger {
        // A new environment is created for every logger, and the logger is stamped with the batch
        // time, not the flush time.
        val metricsLogger = MetricsLogger(EMFMetricsEnvironment()).setNamespace(NAMESPACE).setTimestamp(timestamp)
        addDimensionSet(tags, metricsLogger)
        return metricsLogger
    }

    private fun addDimensionSet(tags: List<Tag>, metricsLogger: MetricsLogger) {
        metricsLogger.setDimensions(toDimensionSet(tags))
    }

    // Tags that cannot be added as dimensions are dropped.
    private fun toDimensionSet(tags: List<Tag>): DimensionSet {
        val dimensionSet = DimensionSet()
        // The catches sit inside the loop, so a rejected tag is skipped and the remaining tags are
        // still tried.
        tags.map { it.sanitize() }.forEach { tag ->
            try {
                dimensionSet.addDimension(tag.key, tag.value)
            } catch (e: InvalidDimensionException) {
                invalidTagValueLogger.debug { "Dropping dimension ${tag.key} with value ${tag.value}" }
            } catch (e: DimensionSetExceededException) {
                invalidTagValueLogger.debug { "Too many dimensions. Dropping dimension ${tag.key} with value ${tag.value}" }
            }
        }
        return dimensionSet
    }

    /**
     * Converts one meter at a time into data points, naming them with the registry's naming
     * convention and resolving unit strings through the shared lookup map.
     */
    class Batch(
        private val config: MeterRegistry.Config, private val standardUnitByLowercaseValue: Map<String, Unit>,
        private val baseTimeUnit: TimeUnit, clock: Clock,
    ) {
        /**
         * Read once, when the Batch is constructed, and reused for every logger in the publish.
         */
        val timestamp = Instant.ofEpochMilli(clock.wallTime())

        fun gaugeData(gauge: Gauge): List<MetricDataPoint> {
            // listOfNotNull turns a NaN gauge reading into an empty list.
            return listOfNotNull(gauge.id.metricDataPoint("value", gauge.value()))
        }

        fun counterData(counter: Counter): List<MetricDataPoint> {
            return listOf(counter.id.metricDataPoint("count", Unit.COUNT, counter.count())!!)
        }

        fun timerData(timer: Timer): List<MetricDataPoint> =
            buildList {
                // Time values are converted to the base time unit (milliseconds), and their unit
                // comes from the enum name "MILLISECONDS"; if that name has no match in the map,
                // toUnit falls back to NONE.
                add(timer.id.metricDataPoint("sum", baseTimeUnit.name, timer.totalTime(baseTimeUnit))!!)

                val count = timer.count()
                add(timer.id.metricDataPoint("count", Unit.COUNT, count.toDouble())!!)

                // With zero recordings only "sum" and "count" are emitted, so no avg or max is
                // derived from an empty step.
                if (count > 0) {
                    add(timer.id.metricDataPoint("avg", baseTimeUnit.name, timer.mean(baseTimeUnit))!!)
                    add(timer.id.metricDataPoint("max", baseTimeUnit.name, timer.max(baseTimeUnit))!!)
                }
            }

        fun summaryData(summary: DistributionSummary): List<MetricDataPoint> {
            return buildList {
                // Without an explicit unit, the meter's own baseUnit is resolved through toUnit.
                add(summary.id.metricDataPoint("sum", summary.totalAmount())!!)

                val count = summary.count()
                add(summary.id.metricDataPoint("count", Unit.COUNT, count.toDouble())!!)

                if (count > 0) {
                    add(summary.id.metricDataPoint("avg", summary.mean())!!)
                    add(summary.id.metricDataPoint("max", summary.max())!!)
                }
            }
        }

        fun longTaskTimerData(longTaskTimer: LongTaskTimer): List<MetricDataPoint> {
            return buildList {
                add(longTaskTimer.id.metricDataPoint("activeTasks", longTaskTimer.activeTasks().toDouble())!!)
                // Duration of the currently active tasks, converted to the base time unit.
                add(longTaskTimer.id.metricDataPoint("duration", longTaskTimer.duration(baseTimeUnit))!!)
            }
        }

        fun timeGaugeData(gauge: TimeGauge): List<MetricDataPoint> {
            return listOfNotNull(gauge.id.metricDataPoint("value", gauge.value(baseTimeUnit)))
        }

        fun functionCounterData(counter: FunctionCounter): List<MetricDataPoint> {
            return listOf(counter.id.metricDataPoint("count", Unit.COUNT, counter.count())!!)
        }

        fun functionTimerData(timer: FunctionTimer): List<MetricDataPoint> {
            return buildList {
                val sum = timer.totalTime(baseTimeUnit)

                // A NaN or infinite total time suppresses every point for this timer, including
                // count.
                if (sum.isFinite()) {
                    val count = timer.count()
                    add(timer.id.metricDataPoint("count", Unit.COUNT, count)!!)
                    add(timer.id.metricDataPoint("sum", sum)!!)
                    if (count > 0) {
                        add(timer.id.metricDataPoint("avg", timer.mean(baseTimeUnit))!!)
                    }
                }
            }
        }

        fun metricData(m: Meter): List<MetricDataPoint?> {
            // Each measurement adds its statistic as a tag on the id, but the point's key is built
            // from the name alone because the suffix is null.
            return m.measure().asSequence().map {
                val id = m.id.withTag(it.statistic)
                id.metricDataPoint(it.value)
            }.toList()
        }

        private fun Meter.Id.metricDataPoint(value: Double): MetricDataPoint? {
            return this.metricDataPoint(null, this.baseUnit, value)
        }

        private fun Meter.Id.metricDataPoint(suffix: String?, value: Double): MetricDataPoint? {
            return this.metricDataPoint(suffix, this.baseUnit, value)
        }

        private fun Meter.Id.metricDataPoint(suffix: String?, unit: String?, value: Double): MetricDataPoint? {
            return this.metricDataPoint(suffix, unit.toUnit(), value)
        }

        /**
         * This is the only place NaN is filtered; every other overload funnels into it.
         */
        private fun Meter.Id.metricDataPoint(suffix: String?, unit: Unit?, value: Double): MetricDataPoint? {
            if (value.isNaN()) {
                return null
            }

            return MetricDataPoint(key = getMetricName(suffix), value = value.clampMetricValue(), unit = unit)
        }

        private fun Meter.Id.getMetricName(suffix: String?): String {
            // With name "http.requests" and suffix "count", the raw name is "http.requests.count",
            // which the convention then formats using the meter's type and base unit.
            val metricName = suffix?.let { "${this.name}.${it}" } ?: this.name
            return config.namingConvention().name(metricName, this.type, this.baseUnit)
        }

        private fun String?.toUnit(): Unit {
            // A null unit string or one with no matching entry yields Unit.NONE, so the result is
            // never null.
            return this?.let { standardUnitByLowercaseValue[it.lowercase()] } ?: Unit.NONE
        }

        // Keeps non-zero magnitudes within a fixed range, preserving the sign.
        private fun Double.clampMetricValue(): Double {
            if (this.isNaN()) {
                return this
            }

            val magnitude = abs(this)

            // Both 0.0 and -0.0 return positive zero and are not raised to the minimum.
            if (magnitude == 0.0) {
                return 0.0
            }

            val clampedMag = magnitude.coerceIn(MINIMUM_ALLOWED_VALUE, MAXIMUM_ALLOWED_VALUE)
            // For example, -1e200 clamps to -MAXIMUM_ALLOWED_VALUE, and 1e-200 becomes
            // MINIMUM_ALLOWED_VALUE.
            return clampedMag.withSign(this)
        }

    }

    /**
     * Carries one point from Batch to putMetric: key is the convention-formatted name and value is
     * already clamped.
     */
    class MetricDataPoint(var key: String, var value: Double, var unit: Unit?)
}
