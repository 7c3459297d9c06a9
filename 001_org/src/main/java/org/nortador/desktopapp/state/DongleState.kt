package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider

/**
 * The dongle counts as connected while a peer is attached.
 */
class DongleState(
    peerIdProvider: PeerIdProvider,
    backgroundCoroutineScope: CoroutineScope,
) {
    /**
     * Eagerly starts collecting now and takes the initial value synchronously, so isConnected is
     * right before the first peer id is mapped.
     */
    private val connected: StateFlow<Boolean> = peerIdProvider.peerIdStream
        .map { peerId -> peerId != null }
        .stateIn(
            backgroundCoroutineScope,
            SharingStarted.Eagerly,
            peerIdProvider.peerIdStream.value != null
        )

    fun isConnected(): StateFlow<Boolean> = connected
}
