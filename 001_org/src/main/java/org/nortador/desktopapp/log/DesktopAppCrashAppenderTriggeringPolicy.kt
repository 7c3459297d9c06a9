/*
 * Marks logging events as crash triggers: the standard logback hook never triggers a rollover,
 * while a separate check matches events from LogbackService's crash logger.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.TriggeringPolicyBase
import java.io.File
import org.koin.java.KoinJavaComponent.getKoin

class DesktopAppCrashAppenderTriggeringPolicy : TriggeringPolicyBase<ILoggingEvent>() {

    fun isTriggeringEventToS3(event: ILoggingEvent): Boolean {
        val logbackService = getKoin().get<LogbackService>()
        return event.loggerName == logbackService.crashLogger
    }

    override fun isTriggeringEvent(activeFile: File?, event: ILoggingEvent): Boolean {
        return false
    }
}
