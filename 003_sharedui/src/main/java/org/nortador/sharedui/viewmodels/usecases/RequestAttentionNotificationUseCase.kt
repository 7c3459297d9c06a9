package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

/**
 * Pairs a SharedFlow of Unit signals with a suspending invoke; collectors receive events that
 * carry no data.
 */
interface RequestAttentionNotificationUseCase {
    val notifyRequestAttention: SharedFlow<Unit>
    suspend operator fun invoke()
}
