/*
 * Holds startup until accessibility permission is granted and both the native button and USB
 * providers have registered, then invokes a callback. Two cold flows retry each provider's
 * register call every 250 ms, emitting false on each failure and true before completing. register
 * combines them with the permission stream and requests permissions as collection starts. On each
 * combined emission it may run the callback and re-attempt registration for whichever side is not
 * ready.
 */
package org.nortador.desktopapp.providers

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

class HardwareProviders(
    private val nativeButtonProvider: NativeButtonProvider,
    private val usbProvider: USBProvider,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val stageConfig: StageConfig
) {

    // Retries registration every 250 ms until it succeeds, emitting each attempt's outcome.
    private val usbRegisteredFlow: Flow<Boolean> = flow {
        while (true) {
            if (usbProvider.register()) {
                emit(true)
                break
            } else {
                emit(false)
                delay(250.milliseconds)
            }
        }
    }

    /**
     * Same retry loop as the USB flow, for the native button provider.
     */
    private val keyboardListenerRegisteredFlow: Flow<Boolean> = flow {
        while (true) {
            if (nativeButtonProvider.register()) {
                emit(true)
                break
            } else {
                emit(false)
                delay(250.milliseconds)
            }
        }
    }

    /**
     * Suspends until all three combined flows complete; combine emits only after each has produced
     * a value, and onRegistered can run on several emissions.
     */
    suspend fun register(onRegistered: () -> Unit) {
        combine(
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.onStart {
                observeAccessibilityPermissionsUseCase.onPermissionsRequested()
            },
            keyboardListenerRegisteredFlow,
            usbRegisteredFlow
        ) { accessibilityPermissionsGranted, keyboardListenerRegistered, usbRegistered ->
            if (
                accessibilityPermissionsGranted &&
                keyboardListenerRegistered &&
                usbRegistered ||
                stageConfig.applicationConfig.startWithoutKeyboardOrUsb
            ) {
                // && binds before ||, so startWithoutKeyboardOrUsb alone is enough, and with it
                // set the callback fires on every emission.
                onRegistered.invoke()
            }

            if (!(keyboardListenerRegistered && accessibilityPermissionsGranted)) {
                nativeButtonProvider.register()
            }

            // The returned result is ignored here; success is still reported through the retry
            // flows.
            if (!usbRegistered) {
                usbProvider.register()
            }
        }.collect()
    }
}
