/*
 * Wraps a downstream collector and passes on only avatar states whose base state is an
 * AvatarRecommendation; all others are silently dropped.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData

class RecommendationFilterCollector(
    private val downstream: FlowCollector<AvatarStateData>,
) : FlowCollector<AvatarStateData> {
    override suspend fun emit(value: AvatarStateData) {
        if (value.baseAvatarStateData.avatarState is BaseAvatarState.AvatarRecommendation) {
            downstream.emit(value)
        }
    }
}
