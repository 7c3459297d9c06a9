/*
 * Creates a ShowDiceUseCaseImpl around the DiceViewModel resolved from the Koin scope passed to
 * invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class ShowDiceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        // Koin throws if this scope cannot supply a DiceViewModel.
        val viewModel = scope.get<DiceViewModel>()
        return ShowDiceUseCaseImpl(viewModel)
    }

}
