package org.nortador.core.cloudclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Implementations are also a CoroutineScope, so the client's work can run in that scope.
 */
public interface CloudClient : CoroutineScope {
  /** Current state of the connection. */
  public val connectionState: StateFlow<ConnectionState>

  /**
   * The builder lambda runs as a RequestBuilder and may suspend while it sets up the connection
   * request.
   */
  public suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit)

  public suspend fun send(content: String)

  /** Flow of incoming messages from the cloud. */
  public val incoming: Flow<String>

  /** Disconnect from the cloud. */
  public suspend fun disconnect()
}
