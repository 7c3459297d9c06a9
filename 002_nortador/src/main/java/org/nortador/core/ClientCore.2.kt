package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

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
