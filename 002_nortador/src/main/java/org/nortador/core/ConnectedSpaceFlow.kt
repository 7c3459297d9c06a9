/*
 * Maps a stream of connection states to booleans. Each collect call wraps the given collector in a
 * ConnectedSpaceMapper, so every upstream state produces exactly one value.
 */
package org.nortador.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedSpaceFlow(private val upstream: Flow<ConnectionState>, private val core: BaseClientCore) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ConnectedSpaceMapper(collector, core))
    }
}
