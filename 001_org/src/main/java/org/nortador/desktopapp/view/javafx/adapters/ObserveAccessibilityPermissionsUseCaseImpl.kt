/*
 * Turns a one-time permission request into a shared boolean state. Nothing is checked until
 * onPermissionsRequested sets the flag. After that, the accessibility check is polled once a
 * second, reporting false until it passes and true from then on.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

import mu.KotlinLogging

import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

class ObserveAccessibilityPermissionsUseCaseImpl(
    accessibilityPermissions: AccessibilityPermissions,
    scope: CoroutineScope
) :
    ObserveAccessibilityPermissionsUseCase {
    private val logger = KotlinLogging.logger {}
    /**
     * Set to true by onPermissionsRequested and never reset here; the polling flow suspends on it
     * until then.
     */
    private val permissionsRequested = MutableStateFlow(false)

    override fun onPermissionsRequested() {
        logger.debug { "Accessibility permissions requested" }
        permissionsRequested.value = true
    }

    /**
     * Shared with WhileSubscribed, so polling runs only while something collects it, and the
     * initial value true is what readers see before any request.
     */
    override val accessibilityPermissionsAreGranted: StateFlow<Boolean> =
        flow {
            // Only check for permissions after an explicit request to this usecase
            if (!permissionsRequested.value) {
                // Without a request the flow waits for one and the value stays at its initial true.
                permissionsRequested.first { it }
            }

            // Re-checked every second; once hasPermissions returns true the loop ends, true is
            // emitted and the producer completes, so no more checks run.
            while (!accessibilityPermissions.hasPermissions()) {
                logger.debug { "Accessibility permissions granted not granted" }
                emit(false)
                delay(1.seconds)
            }
            emit(true)
            logger.debug { "Accessibility permissions granted" }
        }.stateIn(scope, SharingStarted.WhileSubscribed(), true)
}
