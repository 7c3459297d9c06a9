package org.nortador.desktopapp.log

import com.j256.cloudwatchlogbackappender.CloudWatchAppender

/**
 * Restarts the appender so that its writer builds a new CloudWatch Logs client with the AWS
 * credentials just stored in the system properties: the served appender builds its client once, on
 * its writer's first batch, and a writer that could not (no credentials before login, CloudWatch
 * Logs unreachable) hands every event to the emergency appender. Stopping lets the old writer hand
 * its queued events on the same way. True when the appender runs again.
 */
fun CloudWatchAppender.resetAWSLogsClient(): Boolean {
    stop()
    start()
    return isStarted
}
