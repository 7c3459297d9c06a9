/*
 * Relays pushed RenderConfirmation items to renderConfirmationFlow collectors.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.core.render.RenderConfirmation

class DefaultRenderConfirmationUseCase {
    /**
     * Created with no replay or buffer: push suspends until each subscriber takes the item, and
     * items pushed while nobody subscribes are lost.
     */
    private val _renderConfirmationFlow = MutableSharedFlow<RenderConfirmation>()
    val renderConfirmationFlow: SharedFlow<RenderConfirmation>
        get() = _renderConfirmationFlow.asSharedFlow()

    suspend fun push(item: RenderConfirmation) {
        _renderConfirmationFlow.emit(item)
    }
}
