/*
 * Holds the HTTP status code and message attached to a failed WebSocket handshake.
 */
package org.nortador.core.cloudclient

public data class Response(
    public val code: Int,
    public val message: String,
)
