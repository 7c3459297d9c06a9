/*
 * Writes each event to the file first, then rolls the file over at once when the triggering policy
 * flags that event.
 */
package ch.qos.logback.core.rolling

import ch.qos.logback.classic.spi.ILoggingEvent
import org.nortador.desktopapp.log.DesktopAppCrashAppenderTriggeringPolicy

class DesktopAppCrashRollingFileAppender : RollingFileAppender<ILoggingEvent>() {
    override fun subAppend(event: ILoggingEvent) {
        super.subAppend(event)
        synchronized(triggeringPolicy) {
            // The cast fails unless the configured policy is a
            // DesktopAppCrashAppenderTriggeringPolicy.
            if ((triggeringPolicy as DesktopAppCrashAppenderTriggeringPolicy).isTriggeringEventToS3(event)) {
                rollover()
            }
        }
    }
}
