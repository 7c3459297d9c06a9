/*
 * Buffers logging events in a DAO-backed store and later replays them to the appenders of their
 * loggers. append hands each event to a single-thread coroutine scope, which restores a carried
 * original timestamp and stores events younger than four days. pollEventsToCloudwatch drains the
 * store in batches, then cleans it up. The logsToPoll flag links the two: storing an event sets
 * it, and a finished poll clears it.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.AppenderBase
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.storage.LoggingEventDao

class DesktopAppEmergencyAppender : AppenderBase<ILoggingEvent>() {

    private val batchSize = 20
    /**
     * Starts true, so areLogsToPoll reports pending work before anything has been stored.
     */
    private val logsToPoll = AtomicBoolean(true)
    /**
     * 4 days = 345,600,000 ms; events this old or older are neither stored nor replayed.
     */
    internal val daysAllowedForLogging = 4.days.inWholeMilliseconds
    /**
     * One thread keeps stored events in arrival order and keeps DAO writes off the logging thread.
     */
    private val appendScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    /**
     * When false, append drops events without storing them.
     */
    var isAwsConnectionEnabled: Boolean = true

    override fun append(eventObject: ILoggingEvent) {
        if (isAwsConnectionEnabled) {
            appendScope.launch {
                restoreRealTimestampIfPresent(eventObject)
                if (isAllowedLog(eventObject)) {
                    runCatching {
                        // Set before the write so a caller of areLogsToPoll sees pending work; a
                        // failed write is swallowed.
                        logsToPoll.set(true)
                        getLoggingEventDao().add(eventObject)
                    }
                }
            }
        }
    }

    fun pollEventsToCloudwatch() {
        val logbackService = getKoin().get<LogbackService>()
        val loggingEventDao = getLoggingEventDao()

        do {
            // The loop ends only when getBatch returns an empty list; events whose logger has no
            // appender, or that are four days old or older, are skipped.
            val events = loggingEventDao.getBatch(batchSize)
            events.forEach { logEvent ->
                logbackService.getAppenderByLoggerName(logEvent.loggerName)?.let {
                    if (isAllowedLog(logEvent)) {
                        it.doAppend(logEvent)
                    }
                }
            }
        } while (events.isNotEmpty())
        logsToPoll.set(false)
        loggingEventDao.cleanup()
    }

    private fun restoreRealTimestampIfPresent(logEvent: ILoggingEvent) {
        if (logEvent is LoggingEvent) {
            logEvent.keyValuePairs
                ?.firstOrNull { it.key == REAL_TIMESTAMP_MDC }
                ?.let {
                    // Uses the carried time as the event time, then removes the pair so it does
                    // not travel on with the event.
                    logEvent.timeStamp = it.value as Long
                    logEvent.keyValuePairs.remove(it)
                }
        }
    }

    private fun isAllowedLog(logEvent: ILoggingEvent): Boolean {
        return System.currentTimeMillis() - logEvent.timeStamp < daysAllowedForLogging
    }

    fun areLogsToPoll(): Boolean {
        return logsToPoll.get()
    }

    private fun getLoggingEventDao(): LoggingEventDao {
        return getKoin().get<LoggingEventDao>()
    }

    companion object {
        const val REAL_TIMESTAMP_MDC = "realTimestamp"
    }
}
