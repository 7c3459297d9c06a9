/*
 * Logback pattern converter that prints this process's id, read once when the class loads and
 * reused for every event.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi.ILoggingEvent

class ProcessIdConverter : ClassicConverter() {
    companion object {
        private val PROCESS_ID = ProcessHandle.current().pid().toString()
    }

    override fun convert(event: ILoggingEvent): String {
        return PROCESS_ID
    }
}
