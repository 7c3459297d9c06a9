package org.nortador.desktopapp.storage

import ch.qos.logback.classic.spi.ILoggingEvent

interface LoggingEventDao {
    /**
     * Events stay stored until getBatch hands them out and removes them.
     */
    fun add(loggingEvent: ILoggingEvent)
    /**
     * Returns at most size of the oldest stored events and removes them from storage.
     */
    fun getBatch(size: Int): List<ILoggingEvent>
    fun cleanup()
}
