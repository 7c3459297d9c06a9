/*
 * Base class for render selection loggers: builds an event of the subclass's type from the
 * selected title, request id, target action and parameters, then forwards it through the shared
 * logger.
 */
package org.nortador.core.analytics

import kotlinx.serialization.json.JsonObject
import org.nortador.dataplatform.EventBuilder

abstract class BaseAnalyticsRenderSelectionLogger(
    override val analyticsLogger: AnalyticsLogger,
    override val eventTypeId: String,
): BaseAnalyticsLogger {

    fun log(
        title: String,
        requestId: String,
        targetAction: String,
        params: JsonObject?
    ) {
        val eventBuilder = EventBuilder
            .create(eventTypeId)
            .set("title", title)
            .set("requestId", requestId)
            .set("targetAction", targetAction)
            .set("params", params?.toString() ?: "")

        log(eventBuilder)
    }
}
