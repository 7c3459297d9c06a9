/*
 * Converts each connection state into a flag telling whether a space is connected, and logs a
 * warning on every state change.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector

class ConnectedSpaceMapper(private val collector: FlowCollector<Boolean>, private val core: BaseClientCore) :
    FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        core.log.warn("connecton state changed")
        // True only for a Connected state whose spaceId is non-null; every other state, including
        // Connected with a null spaceId, emits false.
        collector.emit((value as? Connected)?.spaceId != null)
    }
}
