/*
 * Koin factory that builds an ExtendedTimersAdapter, resolving both constructor arguments by type
 * from the given scope; the parameters holder is never read.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.ExtendedTimersAdapter

class ExtendedTimersAdapterFactory : (Scope, ParametersHolder) -> ExtendedTimersAdapter {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ExtendedTimersAdapter {
        return ExtendedTimersAdapter(
            scope.get(),
            scope.get()
        )
    }
}
