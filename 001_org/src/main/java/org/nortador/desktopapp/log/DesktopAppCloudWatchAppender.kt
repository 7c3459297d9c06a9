package org.nortador.desktopapp.log

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import com.j256.cloudwatchlogbackappender.CloudWatchAppender

/**
 * The CloudWatch appender of the logback configuration. The served appender makes its own error
 * events (e.g. "Problems initializing cloudwatch writer" when CloudWatch Logs cannot be reached)
 * without a logger context, whose MDC logback 1.5 reads when the event is queued; they get this
 * appender's context, so they are queued like any event instead of ending its writer thread.
 */
class DesktopAppCloudWatchAppender : CloudWatchAppender() {
    override fun append(loggingEvent: ILoggingEvent) {
        if (loggingEvent is LoggingEvent && loggingEvent.loggerContextVO == null) {
            loggingEvent.setLoggerContext(context as LoggerContext)
        }
        super.append(loggingEvent)
    }
}
