/*
 * Creates an UndoAnnotationsUseCaseImpl backed by the AnnotationsViewModel resolved from the Koin
 * scope passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class UndoAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        val viewModel = scope.get<AnnotationsViewModel>()
        // A new instance is built on each call and returned typed as Any.
        return UndoAnnotationsUseCaseImpl(viewModel)
    }

}
