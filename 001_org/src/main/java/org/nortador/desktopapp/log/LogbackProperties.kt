/*
 * Holds the logger and appender names that LogbackService loads from /logback.properties and uses
 * to find appenders at runtime.
 */
package org.nortador.desktopapp.log

data class LogbackProperties(
    val cloudwatchAppenderName: String,
    val emergencyAppenderName: String,
    val ceLogger: String,
    val ceCloudwatchAppenderName: String,
    val metricsLogger: String,
    val technicalMetricsLogger: String,
    val metricsCloudwatchAppenderName: String,
    val crashAppenderName: String,
    val crashLogger: String
)
