/*
 * Contract that turns one logback event into the text a layout writes.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent

interface EventLayout {
    fun getEventAsJson(event: ILoggingEvent): String
}
