package org.nortador.core.analytics

import org.nortador.dataplatform.EventBuilder

/**
 * Adds all key-value pairs in [analyticsContext] to this [EventBuilder]
 * Note, only [String], [Int], [Boolean], [Long], [List] of [EventBuilder] and [EventBuilder] values are currently supported
 */
fun EventBuilder.addAll(analyticsContext: Map<String, Any>): EventBuilder {
    // Later keys overwrite earlier values already set on the builder under the same name.
    for ((key, value) in analyticsContext) {
        // Values of any other type are skipped silently. The List cast is unchecked, so
        // non-EventBuilder elements are not caught here.
        when (value) {
            is String -> this[key] = value
            is Int -> this[key] = value
            is Boolean -> this[key] = value
            is Long -> this[key] = value
            is List<*> -> this[key] = (value as List<EventBuilder>)
            is EventBuilder -> this[key] = value
        }
    }
    return this
}
