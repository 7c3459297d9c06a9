/*
 * Finds the CloudWatch appenders on the root, chrome-extension and metrics loggers by configured
 * name, and turns them on once AWS credentials arrive. onAWSCredentials sets each appender's
 * region from StageConfig and enables the emergency appender's AWS connection. It then resets the
 * three CloudWatch clients in a fixed order and, if all succeed, starts a background job that
 * sends the emergency appender's queued events to CloudWatch. onAWSCredentialsRetrievalFailed
 * turns that connection off again.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.classic.Logger
import com.j256.cloudwatchlogbackappender.CloudWatchAppender
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addResourceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.config.StageConfig
import org.slf4j.LoggerFactory

class LogbackService {
    /**
     * Loaded at construction; loadConfigOrThrow throws if the resource or any field is missing, so
     * the service cannot exist without all nine names.
     */
    private val properties: LogbackProperties = ConfigLoaderBuilder.default()
        .addResourceSource("/logback.properties")
        .build()
        .loadConfigOrThrow<LogbackProperties>()

    private val pollLoggingEventsScope = CoroutineScope(Dispatchers.Default)
    /**
     * Filled lazily on the first setRegionForCloudWatch call, not in the constructor.
     */
    private lateinit var config: StageConfig

    /**
     * Last launched drain job; null until polling starts for the first time.
     */
    private var pollLoggingJob: Job? = null

    /**
     * The extension and metrics logger names get their own appenders; every other name falls back
     * to the root logger's default appender. The result is null when no appender of the configured
     * name is attached.
     */
    fun getAppenderByLoggerName(loggerName: String): CloudWatchAppender? {
        return when (loggerName) {
            properties.ceLogger -> {
                getChromeExtensionCloudWatchAppender()
            }
            properties.metricsLogger -> {
                getMetricsCloudWatchAppender()
            }
            else -> {
                getDefaultCloudWatchAppender()
            }
        }
    }

    fun onAWSCredentials() {
        setRegionForCloudWatch()
        getEmergencyAppender()?.isAwsConnectionEnabled = true

        // Each reset must return true before the next runs; a missing appender or a false result
        // stops here, so later clients stay unreset and no polling starts.
        val defaultSessionActivatedToCw = getDefaultCloudWatchAppender()?.resetAWSLogsClient() == true
        if (!defaultSessionActivatedToCw) return

        val ceSessionActivatedToCw = getChromeExtensionCloudWatchAppender()?.resetAWSLogsClient() == true
        if (!ceSessionActivatedToCw) return

        val metricsSessionActivatedToCw = getMetricsCloudWatchAppender()?.resetAWSLogsClient() == true
        if (!metricsSessionActivatedToCw) return

        // A second credentials call while a drain is still running launches nothing new; polling
        // also needs queued events.
        if (canRunPollingLogsJob() && getEmergencyAppender()?.areLogsToPoll() == true) {
            pollLoggingJob = pollLoggingEventsScope.launch {
                val logger = KotlinLogging.logger {}
                try {
                    logger.trace { "Polling events to cloudwatch..." }
                    getEmergencyAppender()?.pollEventsToCloudwatch()
                    logger.trace { "Polled events to cloudwatch..." }
                } catch (t: Throwable) {
                    // Catching here lets the job complete normally, so a later credentials call
                    // can start a new drain.
                    logger.error("Unexpected error polling events to Cloudwatch: ${t.message}", t)
                }
            }
        }
    }

    fun onAWSCredentialsRetrievalFailed() {
        getEmergencyAppender()?.isAwsConnectionEnabled = false
    }

    private fun canRunPollingLogsJob(): Boolean{
        // True when no job was ever launched or the last one has finished, whether normally or by
        // cancellation.
        return pollLoggingJob?.isCompleted ?: true
    }

    val chromeExtensionLogger: String
        get() = properties.ceLogger

    val metricsLogger: String
        get() = properties.metricsLogger

    val technicalMetricsLogger: String
        get() = properties.technicalMetricsLogger

    val crashLogger: String
        get() = properties.crashLogger

    private fun getDefaultCloudWatchAppender(): CloudWatchAppender?{
        return getRootLogger().getAppender(properties.cloudwatchAppenderName) as CloudWatchAppender?
    }

    private fun getChromeExtensionCloudWatchAppender(): CloudWatchAppender? {
        val ceLogger = LoggerFactory.getLogger(properties.ceLogger) as Logger
        return ceLogger.getAppender(properties.ceCloudwatchAppenderName) as CloudWatchAppender?
    }

    private fun getMetricsCloudWatchAppender(): CloudWatchAppender? {
        val metricsLogger = LoggerFactory.getLogger(properties.metricsLogger) as Logger
        return metricsLogger.getAppender(properties.metricsCloudwatchAppenderName) as CloudWatchAppender?
    }

    private fun getEmergencyAppender(): DesktopAppEmergencyAppender? {
        // Looked up as a child of the default CloudWatch appender, so it is null whenever that
        // appender is absent.
        return getDefaultCloudWatchAppender()?.getAppender(properties.emergencyAppenderName) as DesktopAppEmergencyAppender?
    }

    private fun getRootLogger(): Logger {
        return LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
    }

    private fun setRegionForCloudWatch() {
        // Requires Koin to be started with a StageConfig in its root scope before the first call,
        // or get throws; later calls reuse the cached config.
        if (!this::config.isInitialized) {
            val koin = KoinJavaComponent.getKoin()
            val scope = koin.scopeRegistry.rootScope
            config = scope.get<StageConfig>()
        }
        val region = config.environmentConfig.region
        getDefaultCloudWatchAppender()?.setRegion(region)
        getChromeExtensionCloudWatchAppender()?.setRegion(region)
        getMetricsCloudWatchAppender()?.setRegion(region)
    }
}
