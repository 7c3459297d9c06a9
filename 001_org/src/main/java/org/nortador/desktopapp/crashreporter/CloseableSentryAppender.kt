/*
 * Wraps the Sentry logback appender so log events reach Sentry only while a shared flag is on, and
 * the flag starts off.
 */
package org.nortador.desktopapp.crashreporter

import ch.qos.logback.classic.spi.ILoggingEvent
import io.sentry.logback.SentryAppender

internal class CloseableSentryAppender : SentryAppender() {
    override fun append(eventObject: ILoggingEvent) {
        if (isSentryLogbackEnabled) {
            super.append(eventObject)
        }
    }

    companion object {
        internal var isSentryLogbackEnabled = false
    }
}
