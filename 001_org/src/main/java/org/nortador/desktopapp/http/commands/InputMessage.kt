/*
 * Serializable message holding a command name and its parameters as a JSON object.
 */
package org.nortador.desktopapp.http.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class InputMessage(val name: String, val params: JsonObject)
