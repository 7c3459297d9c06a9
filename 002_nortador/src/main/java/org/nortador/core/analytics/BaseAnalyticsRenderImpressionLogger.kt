/*
 * Base class for render impression loggers: builds an event of the subclass's type from a Render's
 * title, kind and request id, then forwards it through the shared logger.
 */
package org.nortador.core.analytics

import org.nortador.core.render.Render
import org.nortador.dataplatform.EventBuilder

abstract class BaseAnalyticsRenderImpressionLogger(
    override val analyticsLogger: AnalyticsLogger,
    override val eventTypeId: String,
) : BaseAnalyticsLogger {

    fun log(renderEvent: Render) {
        val eventBuilder = EventBuilder
            .create(eventTypeId)
            .set("title", renderEvent.title)
            .set("kind", renderEvent.kind ?: "")
            .set("requestId", renderEvent.requestId)

        log(eventBuilder)
    }
}
