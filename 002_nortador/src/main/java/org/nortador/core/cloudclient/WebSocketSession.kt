/*
 * Defines a text WebSocket: incoming messages as a shared flow, a suspending send, and awaitClose,
 * which suspends until the connection ends.
 */
package org.nortador.core.cloudclient

import kotlinx.coroutines.flow.SharedFlow

public interface WebSocketSession {
    public val incoming: SharedFlow<String>
    public suspend fun send(content: String)
    public suspend fun awaitClose(): CloseReason
    public fun close()
}
