package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.SharedFlow

/**
 * Use case to hide the app notification.
 */
interface HideAppNotificationUseCase {
    /**
     * A SharedFlow of Unit is a bare signal and keeps no current value.
     */
    val notifyHideApp: SharedFlow<Unit>

    /**
     * Suspends, so it may wait while the hide signal is emitted.
     */
    suspend operator fun invoke()
}
