/*
 * Creates a HideDiceUseCaseImpl around the DiceViewModel resolved from the Koin scope passed to
 * invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class HideDiceUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        val viewModel = scope.get<DiceViewModel>()
        // A fresh instance is built on each call and returned typed as Any.
        return HideDiceUseCaseImpl(viewModel)
    }

}
