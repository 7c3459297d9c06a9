package org.nortador.sharedui.avatarmanager.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.nortador.sharedui.avatarmanager.statedata.SoloAvatarStateData

public interface SoloAvatarEvent {
    public fun nextStateSolo(currentState: SoloAvatarStateData): SoloAvatarStateData

    // Emits the single state that follows the given one
    public fun nextStateFlowSolo(currentState: SoloAvatarStateData): Flow<SoloAvatarStateData> = flow {
        // Runs nextStateSolo only when the flow is collected, once per collection.
        emit(nextStateSolo(currentState))
    }
}
