/*
 * Creates a ChangeAnnotationsPenColorUseCaseImpl wired to the AnnotationsViewModel taken from the
 * Koin scope it is invoked with, in the Function2 shape Koin accepts as a definition.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsPenColorUseCaseFactory :  Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        val viewModel = scope.get<AnnotationsViewModel>()
        // A new instance is built on every invoke, and the result is typed Any, so the caller
        // decides what type it is bound as.
        return ChangeAnnotationsPenColorUseCaseImpl(viewModel)
    }

}
