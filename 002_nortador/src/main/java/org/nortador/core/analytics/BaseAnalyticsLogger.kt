/*
 * Common contract for loggers with a fixed event type, forwarding built events to a wrapped
 * AnalyticsLogger.
 */
package org.nortador.core.analytics

import org.nortador.dataplatform.EventBuilder

interface BaseAnalyticsLogger {

    val eventTypeId: String
    val analyticsLogger: AnalyticsLogger

    fun log(eventBuilder: EventBuilder) {
        analyticsLogger.log(eventBuilder)
    }
}
