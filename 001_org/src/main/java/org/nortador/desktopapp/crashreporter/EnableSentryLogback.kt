/*
 * Switches Sentry log forwarding on for every CloseableSentryAppender instance.
 */
package org.nortador.desktopapp.crashreporter

class EnableSentryLogback {
    operator fun invoke() {
        CloseableSentryAppender.isSentryLogbackEnabled = true
    }
}
