/*
 * On each collect, collects the upstream again through a RecommendationFilterCollector, so only
 * recommendation states reach the caller's collector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

class RecommendationFilteredFlow(
    private val upstream: Flow<AvatarStateData>,
) : Flow<AvatarStateData> {
    override suspend fun collect(collector: FlowCollector<AvatarStateData>) {
        upstream.collect(RecommendationFilterCollector(collector))
    }
}
