/*
 * Turns the core's connection state into a boolean flow of whether a space is connected, and hands
 * each value to the circuit breaker as it is published. A state counts as connected only when it
 * is Connected with a non-null spaceId. Repeated values are dropped, and a false is held back for
 * the time-out before it is passed on. Collection starts at construction, in the given scope.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.nortador.core.ClientCore
import org.nortador.core.Connected
import org.nortador.core.Connecting
import org.nortador.core.Idle
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase

internal class ObserveConnectionStateUseCaseImpl(
    private val clientCore: ClientCore,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val circuitBreaker: ObserveConnectionStateCircuitBreakerUseCase
) : ObserveConnectionStateUseCase {

    override val isConnected: StateFlow<Boolean> = clientCore
            .connectionState
            .map {
                // Connected with a null spaceId maps to false, the same as Connecting or Idle.
                when (it) {
                    is Connected -> it.spaceId?.let { true } ?: false
                    is Connecting, Idle -> false
                }
            }
            .distinctUntilChanged()
            .map {
                // A disconnect is only passed on after the time-out has elapsed.
                if (!it) {
                    // The steps run one value at a time, so a reconnect during this wait still
                    // publishes false first and then true.
                    delay(DISCONNECT_DEBOUNCE_TIME_OUT)
                }
                circuitBreaker.update(it)
                it
            }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = (clientCore.connectionState.value is Connected).apply {
                    // The circuit breaker is also updated once at construction with the starting
                    // value, before any flow value arrives.
                    circuitBreaker.update(this)
                }
            )

    companion object {
        private val DISCONNECT_DEBOUNCE_TIME_OUT = 5.seconds
    }
}
