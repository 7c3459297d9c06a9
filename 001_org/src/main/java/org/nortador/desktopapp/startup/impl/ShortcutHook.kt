package org.nortador.desktopapp.startup.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Used to refresh the shortcuts if the execution of this Hook is delayed
 * more than the expected [scheduleInMs].
 */
class ShortcutHook(private val shortcutService: ShortcutService, private val instantHelper: InstantHelper,
                   private val observeLoginState: ObserveLoginStateUseCase) :
    Hook(30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds) {

    /**
     * Monotonic System.nanoTime reading, not wall-clock; null until the first run completes.
     */
    private var lastExecutionInstant: Long? = null

    // We have 4 times the scheduleInMs between two consecutive
    // executions as reference of "hibernation"
    private val executionDelayShowingHibernation = 4 * scheduleInMs.toDuration(DurationUnit.MILLISECONDS).inWholeNanoseconds

    override suspend fun internalExecute() {
        // The first run only records the time, since there is no earlier run to measure a gap
        // from.
        lastExecutionInstant?.also {
            if (wasHibernating()) {
                // If this device was actually hibernating,
                // we should check whether we need to request the new shortcuts
                checkIfRefreshShortcuts()
            }
        }
        // Updated after the check, so every run measures the gap since the run just before it.
        lastExecutionInstant = System.nanoTime()
    }

    private fun wasHibernating(): Boolean = lastExecutionInstant?.let {
        val executionTime = System.nanoTime() - it
        executionTime > executionDelayShowingHibernation
    } ?: false

    private fun checkIfRefreshShortcuts() {
        // Does nothing when there is no access token; otherwise refreshes only if the token's
        // expiration is still usable.
        observeLoginState.accessToken.value?.also { accessToken ->
            val token = JWTToken(accessToken)
            if (instantHelper.tokenIsUsable(token.expiration.toLong())) {
                shortcutService.onRefresh()
            }
        }
    }
}
