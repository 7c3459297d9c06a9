/*
 * Serializable record pairing an agent's name and version with a free-form JSON context object.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentContext(val name: String, val version: String, val context: JsonObject)
