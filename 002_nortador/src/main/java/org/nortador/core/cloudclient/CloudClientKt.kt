/*
 * Turns the client's connection state into boolean flows that emit only when the answer changes,
 * and offers a call that suspends until connected.
 */
package org.nortador.core.cloudclient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

fun CloudClient.isConnected(): Flow<Boolean> = connectionState
    .map { it is Connected }
    .distinctUntilChanged()

fun CloudClient.isConnecting(): Flow<Boolean> = connectionState
    .map { it is Connecting }
    .distinctUntilChanged()

fun CloudClient.isIdle(): Flow<Boolean> = connectionState
    .map { it is Idle }
    .distinctUntilChanged()

suspend fun CloudClient.awaitIsConnected() {
    // Suspends until the first true value arrives, then stops collecting.
    isConnected().first { it }
}
