/*
 * Meter kinds declared on each MetricName; Metric's recording methods never consult them.
 */
package org.nortador.desktopapp.metrics

enum class MetricType {
    COUNTER,
    TIMER,
    GAUGE
}
