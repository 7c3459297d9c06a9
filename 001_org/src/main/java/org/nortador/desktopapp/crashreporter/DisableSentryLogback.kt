/*
 * Switches Sentry log forwarding off for every CloseableSentryAppender instance.
 */
package org.nortador.desktopapp.crashreporter

class DisableSentryLogback {
    operator fun invoke() {
        CloseableSentryAppender.isSentryLogbackEnabled = false
    }
}
