/*
 * Wraps a RestartFunction so that a restart is first broadcast as Operation.Restart, and the
 * wrapped restart runs 100 ms later.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.sharedui.viewmodels.usecases.Operation
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase

internal class RestartFunctionNotificationDecorator(
    private val wrapped: RestartFunction,
    private val quitOrRestartBroadcastUseCase: QuitOrRestartBroadcastUseCase
) : RestartFunction {
    override fun execute(): Nothing {
        // Blocks the calling thread until notifyOperation finishes; because wrapped.execute
        // returns Nothing, the block never completes normally.
        runBlocking {
            quitOrRestartBroadcastUseCase.notifyOperation(Operation.Restart)
            // Short pause after notifying, before the wrapped restart runs
            delay(100L)
            wrapped.execute()
        }
    }
}
