/*
 * Converts model key events into serializable KeyEventImpl values for the agent KeyEvent
 * interface.
 */
package org.nortador.agent

import kotlinx.serialization.Serializable

@Serializable
data class KeyEventImpl(override val keyCode: String, override val keyAction: String) : KeyEvent

fun org.nortador.agent.model.KeyEvent.toKeyEvent(): KeyEvent = KeyEventImpl(keyCode, keyAction)
