/*
 * Logback layout that delegates formatting to the EventLayout registered in Koin under
 * "DesktopAppLogLayout", resolved lazily on first use. After formatting, an event more than a day
 * old gets its old timestamp stored as "realTimestamp" and its instant reset to now.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.LayoutBase
import java.time.Duration
import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.slf4j.event.KeyValuePair

class AppPluggableLogLayout : LayoutBase<ILoggingEvent>(), KoinComponent {
    private val eventLayout: EventLayout by KoinJavaComponent.inject(EventLayout::class.java, named("DesktopAppLogLayout"))

    override fun doLayout(event: ILoggingEvent): String {
        val jsonString = eventLayout.getEventAsJson(event)

        if (event is LoggingEvent) {
            val now = Instant.now()
            val duration = Duration.between(event.instant, now)
            // E.g. a 25-hour-old event is 90000 s, at least 86400 s, so it is restamped; the JSON
            // was already built, so only later readers see the change.
            if (duration.seconds >= 1.toDuration(DurationUnit.DAYS).inWholeSeconds) {
                // events older than a day keep their original timestamp as a key-value pair
                event.addKeyValuePair(KeyValuePair("realTimestamp", event.timeStamp))
                event.setInstant(now)
            }
        }
        return jsonString
    }
}
