package org.nortador.core.analytics

import org.nortador.dataplatform.EventBuilder

/** Interface handling analytics event logging */
interface AnalyticsLogger {
    /**
     * Log [eventBuilder]
     *
     * @param eventBuilder [EventBuilder] to log
     */
    fun log(eventBuilder: EventBuilder)
}
