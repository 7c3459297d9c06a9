/*
 * Connected state that forwards WebSocketSession members to the wrapped session.
 */
package org.nortador.core.cloudclient

internal data class ConnectedImpl(
    val session: WebSocketSession
) : Connected, WebSocketSession by session {
    override fun toString(): String = "Connected(session=$session)"
}
