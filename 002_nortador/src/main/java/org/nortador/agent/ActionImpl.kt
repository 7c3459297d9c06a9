package org.nortador.agent

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * params defaults to null, so JSON without that field still decodes.
 */
@Serializable
data class ActionImpl (
    override val action: String,
    override val params: JsonObject? = null,
) : Action
