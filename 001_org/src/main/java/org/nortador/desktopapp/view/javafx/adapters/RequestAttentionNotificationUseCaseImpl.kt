/*
 * Signals that the app wants the user's attention and exposes each request as a shared flow.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

class RequestAttentionNotificationUseCaseImpl : RequestAttentionNotificationUseCase {

    /**
     * Because replay is 1, the latest request is kept, so a collector that subscribes afterwards
     * still receives it once.
     */
    private val _notifyRequestAttention = MutableSharedFlow<Unit>(replay = 1)
    override val notifyRequestAttention: SharedFlow<Unit> = _notifyRequestAttention.asSharedFlow()

    override suspend fun invoke() {
        _notifyRequestAttention.emit(Unit)
    }
}
