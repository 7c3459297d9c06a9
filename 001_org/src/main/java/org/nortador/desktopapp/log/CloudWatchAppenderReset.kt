package org.nortador.desktopapp.log

import com.j256.cloudwatchlogbackappender.CloudWatchAppender

/**
 * Restarts the appender so that its writer builds a new CloudWatch Logs client with the AWS
 * credentials just stored in the system properties (the served appender reads them through the
 * default credentials chain when it builds its client), and sends without the initial wait set in
 * the logback configuration: until then the writer waits and its queue keeps the events. Stopping
 * hands the queued events to the old writer, which sends them with the new credentials. True when
 * the appender runs again.
 */
fun CloudWatchAppender.resetAWSLogsClient(): Boolean {
    stop()
    setInitialWaitTimeMillis(0)
    start()
    return isStarted
}
