/*
 * Lets logback use the Koin-registered metrics layout: logback creates this class by name, and the
 * layout is resolved lazily under the DesktopMetricsLogLayout qualifier on first use, so Koin must
 * be started before the first event.
 */
package org.nortador.desktopapp.log.layout

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.LayoutBase

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

class MetricsPluggableLogLayout : LayoutBase<ILoggingEvent>(), KoinComponent {
    private val eventLayout: EventLayout by KoinJavaComponent.inject(EventLayout::class.java, named("DesktopMetricsLogLayout"))
    override fun doLayout(event: ILoggingEvent): String {
        return eventLayout.getEventAsJson(event)
    }
}
