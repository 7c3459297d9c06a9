package org.nortador.sharedui.avatarmanager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.MutableStateFlow as StateFlowImpl
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.state.BaseAvatarState
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.NON_DISMISSIBLE

public abstract class BaseAvatarStateManager (
    private val scope: CoroutineScope,
    initialState: AvatarStateData) {

    internal val _avatarStateData: StateFlowImpl<AvatarStateData> = StateFlowImpl(initialState)
    public val avatarStateData: StateFlow<AvatarStateData> = _avatarStateData
    private val _eventFlow = MutableSharedFlow<BaseAvatarEvent>()


    init {
        scope.launch {
            avatarStateData.distinctUntilChangedBy { it.baseAvatarStateData }.collectLatest {
                // A dismissAfter of NON_DISMISSIBLE means stay until replaced; collectLatest cancels
                // the pending delay whenever the base state data changes.
                if (it.baseAvatarStateData.dismissAfter != NON_DISMISSIBLE) {
                    delay(it.baseAvatarStateData.dismissAfter)
                    onDismiss(it)
                }
            }
        }
        scope.launch {
            avatarStateData.collectLatest { initialState ->
                if (initialState.baseAvatarStateData.avatarState == BaseAvatarState.AvatarErrorNotification) {
                    var state = initialState
                    // Drop expired errors, then wait until the next one expires; dismiss once none remain.
                    do {
                        val expected = state
                        val errorNotificationData = state.baseAvatarStateData.errorList
                        val currentTime = AvatarTimeProvider.currentTimeInMs

                        val filteredList = errorNotificationData.filterNot {
                            // A dismissAt of NON_DISMISSIBLE never expires; other errors drop once
                            // their deadline has passed.
                            it.dismissAt != NON_DISMISSIBLE &&
                                    it.dismissAt <= currentTime
                        }
                        state = state.copyFor(
                            state.baseAvatarStateData.copy(errorList = filteredList)
                        )
                        if (filteredList.isNotEmpty()) {
                            // This write re-triggers collectLatest, which restarts the loop on the
                            // filtered list. A state an event set meanwhile is newer: it is kept, and
                            // collectLatest restarts the loop on it.
                            if (!_avatarStateData.compareAndSet(expected, state)) break
                            // Sleep until the earliest finite deadline, e.g. dismissAt 5000 at
                            // time 3000 waits 2000 ms; with only permanent errors, wait until the
                            // state changes.
                            filteredList.filterNot {
                                it.dismissAt == NON_DISMISSIBLE
                            }.sortedBy {
                                it.dismissAt
                            }.firstOrNull()?.let { earliest ->
                                delay(earliest.dismissAt - currentTime)
                            } ?: awaitCancellation()
                        } else {
                            // An emptied error list dismisses without publishing the empty state.
                            if (_avatarStateData.value == expected) onDismiss(state)
                            break
                        }
                    } while (true)
                }
            }
        }

        scope.launch {
            // A newer event cancels the previous event's state production before it finishes.
            _eventFlow.collectLatest {
                it.produceState(_avatarStateData.value).collect {
                    _avatarStateData.value = it
                }
            }
        }
    }

    public open fun onEvent(event: BaseAvatarEvent) {
        // emit suspends until the collector accepts the event, so it runs in its own coroutine.
        scope.launch {
            _eventFlow.emit(event)
        }
    }

    public abstract suspend fun onDismiss(state: AvatarStateData)

}
