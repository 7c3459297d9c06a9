/*
 * Broadcasts quit or restart operations to whoever is collecting operationFlow at the moment of
 * emission.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

class QuitOrRestartBroadcastUseCaseImpl : QuitOrRestartBroadcastUseCase {
    /**
     * With no replay, a collector that subscribes after an emission misses it. The one extra
     * buffer slot lets emit finish without waiting for slow collectors.
     */
    private val _operationFlow = MutableSharedFlow<Operation>(replay = 0, extraBufferCapacity = 1)

    override val operationFlow: Flow<Operation>
        get() = _operationFlow.asSharedFlow()

    override fun notifyOperation(operation: Operation) {
        // Each call launches its own coroutine on the IO dispatcher, so the call returns
        // immediately. Operations from rapid successive calls may therefore emit out of order.
        CoroutineScope(Dispatchers.IO).launch {
            _operationFlow.emit(operation)
        }
    }
}
