package org.nortador.diagnostics.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Help shown for a failed check. [type] tells the page how to read [data]: "link" has a url and a
 * title, "text" only a title.
 */
@Serializable
data class Help(
    val type: String,
    val data: JsonObject,
)
