/*
 * Relays widget commands from pushCommand callers to collectors of commandFlow through one shared
 * flow.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.sharedui.viewmodels.usecases.WidgetCommand

class ObserveWidgetCommandsUseCaseImpl : ObserveWidgetCommandsUseCase {
    /**
     * With no replay or buffer, emit suspends until every current collector takes the command. A
     * command pushed while nothing collects is dropped.
     */
    private val _commandFlow = MutableSharedFlow<WidgetCommand>()
    override val commandFlow: SharedFlow<WidgetCommand> = _commandFlow.asSharedFlow()
    override suspend fun pushCommand(command: WidgetCommand) {
        _commandFlow.emit(command)
    }
}
