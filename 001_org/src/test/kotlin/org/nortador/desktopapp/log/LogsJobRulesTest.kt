package org.nortador.desktopapp.log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import com.j256.cloudwatchlogbackappender.CloudWatchAppender
import java.io.ObjectInputStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase
import org.slf4j.LoggerFactory
import org.slf4j.event.KeyValuePair

/** The emergency buffer (J44): what it keeps in the database and how it hands it back to CloudWatch. */
class LogsJobRulesTest {

    /**
     * Overriding doAppend skips the base appender entirely, so events are only collected here and
     * nothing is sent to CloudWatch, started or not.
     */
    private class Recording : CloudWatchAppender() {
        val replayed = mutableListOf<ILoggingEvent>()
        override fun doAppend(eventObject: ILoggingEvent) { replayed += eventObject }
    }

    private val context = LoggerFactory.getILoggerFactory() as LoggerContext
    private val now = System.currentTimeMillis()

    private fun event(logger: String, message: String, at: Long = now) =
        LoggingEvent(javaClass.name, context.getLogger(logger), Level.INFO, message, null, null).apply { timeStamp = at }

    /** Puts [recording] in place of the logger's appender [name] while [block] runs. */
    private fun <T> replacing(logger: Logger, name: String, recording: Recording, block: () -> T): T {
        // getAppender gives null when the logger has no appender of that name; the finally block
        // then just detaches the recording.
        val original = logger.getAppender(name)
        logger.detachAppender(name)
        // The recording takes the replaced appender's name because the test expects the replay to
        // reach it under that name.
        logger.addAppender(recording.apply { this.name = name })
        try {
            return block()
        } finally {
            // Restoring in finally keeps the JVM's own appenders in place for later tests, even
            // when an assertion fails.
            logger.detachAppender(name)
            original?.let(logger::addAppender)
        }
    }

    @Test
    fun `the buffer keeps recent events while AWS logging is on and replays them to their appenders`() {
        val database = SqliteDatabase(Files.createTempDirectory("emergency").toString())
        val dao = LoggingEventDaoModernImpl(database)
        // The emergency appender resolves these from Koin. stopKoin in the finally block is needed
        // because Koin refuses a second startKoin while one is running.
        startKoin { modules(module { single<LoggingEventDao> { dao }; single { LogbackService() } }) }
        val root = Recording()
        val extension = Recording()
        try {
            replacing(context.getLogger(Logger.ROOT_LOGGER_NAME), "CLOUDWATCH", root) {
                replacing(context.getLogger("ChromeExtension"), "CE_CLOUDWATCH", extension) {
                    val appender = DesktopAppEmergencyAppender().apply { start() }
                    appender.doAppend(event("App", "fresh"))
                    appender.doAppend(event("ChromeExtension", "from the extension"))
                    // Older than the 4-day limit when it arrives, so it is never stored.
                    appender.doAppend(event("App", "five days old", now - 5.days.inWholeMilliseconds))
                    appender.doAppend(
                        event("App", "logged late").apply {
                            // The event's own timestamp is now. The replay must restore this value
                            // instead (checked below).
                            addKeyValuePair(KeyValuePair(DesktopAppEmergencyAppender.REAL_TIMESTAMP_MDC, now - 1.hours.inWholeMilliseconds))
                        },
                    )
                    // From here on nothing is buffered, as the kept set shows.
                    appender.isAwsConnectionEnabled = false
                    appender.doAppend(event("App", "while the credentials failed"))
                    // stored when it was recent, now past the 4 days
                    dao.add(event("App", "aged in the buffer", now - 5.days.inWholeMilliseconds))

                    // The test JVM's own CloudWatch appenders may hand events to the buffer too: only ours count.
                    val ours = setOf("fresh", "from the extension", "five days old", "logged late", "while the credentials failed", "aged in the buffer")
                    // The third column holds the Java-serialized event. 1000 rows is far more than
                    // this test writes.
                    fun stored() = database.queryAll(1000)
                        .map { (ObjectInputStream(it.third.inputStream()).readObject() as ILoggingEvent).message }
                        .filter { it in ours }.toSet()
                    val kept = setOf("fresh", "from the extension", "logged late", "aged in the buffer")
                    // Storing happens off this thread, so poll every 50 ms for up to 10 s before
                    // asserting.
                    val end = System.currentTimeMillis() + 10_000
                    while (stored() != kept && System.currentTimeMillis() < end) Thread.sleep(50)
                    assertEquals(kept, stored())
                    assertTrue(appender.areLogsToPoll())

                    appender.pollEventsToCloudwatch()
                    // "aged in the buffer" is stored but not replayed, because age is checked
                    // again at replay. Events are routed by logger: ChromeExtension to
                    // CE_CLOUDWATCH, the rest to CLOUDWATCH.
                    assertEquals(setOf("fresh", "logged late"), root.replayed.filter { it.message in ours }.map { it.message }.toSet())
                    assertEquals(now - 1.hours.inWholeMilliseconds, root.replayed.single { it.message == "logged late" }.timeStamp)
                    assertEquals(listOf("from the extension"), extension.replayed.filter { it.message in ours }.map { it.message })
                    // The replay empties the buffer, including the aged event it did not send.
                    assertEquals(emptySet(), stored())
                    assertFalse(appender.areLogsToPoll())
                }
            }
        } finally {
            stopKoin()
        }
    }
}
