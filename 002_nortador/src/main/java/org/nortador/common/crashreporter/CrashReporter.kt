package org.nortador.common.crashreporter

import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.User
import org.slf4j.LoggerFactory

/**
 * Reports crashes and errors to Sentry. The DSN of each region is a setting: the system property
 * `nortador.crashreporter.dsn.us` / `.eu`, else the environment variable
 * `NORTADOR_CRASHREPORTER_DSN_US` / `_EU`. Without one nothing is sent; every call is then a no-op.
 */
class CrashReporter private constructor() {
    private val log = LoggerFactory.getLogger(CrashReporter::class.java)

    /**
     * The region whose Sentry project receives the reports.
     */
    enum class Region { US, EU }

    /**
     * Starts (or restarts, e.g. after a region change) reporting for the app [version] in the
     * environment [environment]; [region] is asked here for the region to report to.
     */
    fun initialize(version: String, environment: String, region: () -> Region) {
        val selectedRegion = region()
        // The property uses the lowercase region name (e.g. "dsn.eu") and the environment variable
        // the uppercase one (e.g. "_EU"). A property that is set wins over the environment.
        val dsn = System.getProperty("nortador.crashreporter.dsn.${selectedRegion.name.lowercase()}")
            ?: System.getenv("NORTADOR_CRASHREPORTER_DSN_${selectedRegion.name}")
        // A blank setting counts as missing.
        if (dsn.isNullOrBlank()) {
            // This closes a client started by an earlier call. Switching to a region without a DSN
            // then stops reporting instead of going on sending to the old region.
            Sentry.close()
            log.info("No crash reporter DSN for region $selectedRegion; crash reports are not sent")
            return
        }
        // Sentry.init replaces any running client, so a repeated call reports under the new
        // region's DSN, release and environment.
        Sentry.init { options ->
            options.dsn = dsn
            options.release = version
            options.environment = environment
        }
        log.info("Crash reporting for region $selectedRegion started")
    }

    fun captureException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    /**
     * Sends [throwable] with the file at [logsPath] (e.g. a zip of the logs) attached.
     */
    fun captureExceptionWithLogs(throwable: Throwable, logsPath: String) {
        Sentry.captureException(throwable, Hint.withAttachment(Attachment(logsPath)))
    }

    /**
     * Sends a fatal event with [message] and [tags], the [threadDump] attached as a text file.
     */
    fun captureFatalWithThreadDump(message: String, threadDump: String, tags: Map<String, String>) {
        val event = SentryEvent().apply {
            level = SentryLevel.FATAL
            this.message = Message().apply { this.message = message }
            tags.forEach { (key, value) -> setTag(key, value) }
        }
        // The dump is attached from memory and no file is written. The attachment is named
        // thread-dump.txt.
        Sentry.captureEvent(event, Hint.withAttachment(Attachment(threadDump.toByteArray(), "thread-dump.txt")))
    }

    /**
     * Ties later reports to the device [deviceId].
     */
    fun updateUserInfo(deviceId: String?) {
        Sentry.setUser(User().apply { id = deviceId })
    }

    fun leaveBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    companion object {
        /**
         * The single shared reporter; the private constructor allows no other.
         */
        val instance: CrashReporter = CrashReporter()
    }
}
