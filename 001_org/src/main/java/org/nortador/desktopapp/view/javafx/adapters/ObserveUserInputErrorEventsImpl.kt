package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

class ObserveUserInputErrorEventsImpl: ObserveUserInputErrorEvents {
    /**
     * One slot of extra buffer lets tryEmit succeed without a collector; with no subscribers the
     * event is dropped and tryEmit still returns true.
     */
    private val _events = MutableSharedFlow<Pair<String, ErrorNotificationOption?>>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<Pair<String, ErrorNotificationOption?>> = _events.asSharedFlow()

    override fun render(message: String) = render(message, null)

    override fun render(message: String, notificationOption: ErrorNotificationOption?) {
        // When the buffer is full, e.g. a second render before a slow collector takes the first,
        // the oldest pending event is dropped and tryEmit still succeeds.
        check(_events.tryEmit(Pair(message, notificationOption)))
    }
}
