/*
 * Creates a ChangeAnnotationsToolUseCaseImpl wired to the AnnotationsViewModel resolved from the
 * Koin scope passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsToolUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        // Koin throws if this scope, or the scopes it can reach, has no AnnotationsViewModel
        // definition.
        val viewModel = scope.get<AnnotationsViewModel>()
        return ChangeAnnotationsToolUseCaseImpl(viewModel)
    }

}
