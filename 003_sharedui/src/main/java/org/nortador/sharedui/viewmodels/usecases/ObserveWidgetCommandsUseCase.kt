package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow

interface ObserveWidgetCommandsUseCase {
    /**
     * Flow of widget commands
     */
    val commandFlow: Flow<WidgetCommand>

    /**
     * Pushes given command into flow.
     */
    suspend fun pushCommand(command: WidgetCommand)
}
