package org.nortador.desktopapp.log

import com.j256.cloudwatchlogbackappender.CloudWatchAppender

/**
 * Lets a started appender send with the AWS credentials just stored in the system properties. The
 * served appender builds its client on the default credentials chain, which reads those properties
 * on every request, so there is no client to rebuild: the appender is ready once it is started.
 */
fun CloudWatchAppender.resetAWSLogsClient(): Boolean = isStarted
