/*
 * Gives the current date-time in the given zone, or in the system default zone for null.
 */
package org.nortador.desktopapp.personality

import java.time.LocalDateTime
import java.util.TimeZone

class DateTimeProvider {
    fun now(timeZone: TimeZone?): LocalDateTime =
        when {
            timeZone != null -> LocalDateTime.now(timeZone.toZoneId())
            else -> LocalDateTime.now()
        }
}
