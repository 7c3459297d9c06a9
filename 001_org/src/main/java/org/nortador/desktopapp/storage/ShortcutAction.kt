/*
 * Serializable Action that a shortcut triggers.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.Action

/**
 * Decoding accepts input lacking agent, because agent has a default.
 */
@Serializable
data class ShortcutAction(
    val agent: String = "",
    override val action: String,
    override val params: JsonObject?,
) : Action
