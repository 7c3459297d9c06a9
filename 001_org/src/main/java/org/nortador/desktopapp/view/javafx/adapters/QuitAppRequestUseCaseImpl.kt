/*
 * Stores a quit callback that is registered later and runs it on request. A new registration
 * replaces the previous one.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase

class QuitAppRequestUseCaseImpl : QuitAppRequestUseCase {
    private var quitRequestHandler: (() -> Unit)? = null

    override fun setQuitRequestHandler(quitRequestHandler: () -> Unit) {
        this.quitRequestHandler = quitRequestHandler
    }

    /**
     * If no handler has been set, invoking does nothing and returns Unit.
     */
    override fun invoke() = quitRequestHandler?.invoke() ?: Unit
}
