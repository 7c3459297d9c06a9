package org.nortador.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.nortador.agent.model.Message
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.render.Render

/**
 * Also a CoroutineScope, so work launched on the core shares its lifetime and cancellation.
 */
interface ClientCore : GetActionDispatcher, CoroutineScope {

    /**
     * @return Current client id for this core. This id may be the same as the [deviceId] or may be an alternate id
     * as specified by the [requestBuilder] from the [connect] method call.
     */
    val clientIdStream : StateFlow<String?>

    /**
     * @return device identifier for this installation of the client
     */
    val deviceId : String

    /**
     * @return alternate identifier for this device, if known. Will be null if client was not connected for
     * alternate id
     */
    val alternateId : String?

    /**
     * @return Contains status of connection to cloud.
     */
    val connectionState : StateFlow<ConnectionState>

    /**
     * @return Flow of any Render instances received by client from the cloud. These Render instances
     * hold data that is used to render the client UI.
     */
    val renderStream: SharedFlow<Render>

    /**
     * @return Flow of any general messages received by client.
     */
    val latestRoutedMessage : SharedFlow<Message?>

    /**
     * @return Logger that sends data to analytics server.
     */
    val analyticsLogger: AnalyticsLogger

    /**
     * Attempts to connect client to the cloud.
     * @param requestBuilder: Lambda that is called to build request to connect to the cloud.
     */
    suspend fun connect(requestBuilder : suspend RequestBuilder.() -> Unit)

    /**
     * Attempts to disconnect client from the cloud.
     */
    suspend fun disconnect()
}

/**
 * Requires both a Connected state and a space id with at least one non-whitespace character;
 * Connecting, Idle or a null, empty or blank id gives false.
 */
public val ConnectionState.isSpaceContextAvailable: Boolean
    get() = this is Connected && !spaceId.isNullOrBlank()

/**
 * Repeated states mapping to the same Boolean are dropped, so collectors see only transitions.
 */
public val ClientCore.isSpaceContextAvailable: Flow<Boolean>
    get() =
        connectionState
            .map { it.isSpaceContextAvailable }
            .distinctUntilChanged()

public val ClientCore.isConnected: Flow<Boolean>
    get() =
        connectionState
            .map { it is Connected }
            .distinctUntilChanged()

public val ClientCore.isConnecting: Flow<Boolean>
    get() =
        connectionState
            .map { it is Connecting }
            .distinctUntilChanged()

public val ClientCore.isIdle: Flow<Boolean>
    get() =
        connectionState
            .map { it is Idle }
            .distinctUntilChanged()

/**
 * Emits true only while connected with a non-null space id and a known peer id; a blank space id
 * still counts here, unlike isSpaceContextAvailable.
 */
public val SecondaryClientCore.isPaired: Flow<Boolean>
    get() =
        combine(peerId, connectionState) { peerId, connectionState ->
            (connectionState as? Connected)?.spaceId != null && peerId != null
        }.distinctUntilChanged()
