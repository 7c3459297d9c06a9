/*
 * Koin definition factory that builds an OpenScreenCaptureSearchImpl around the DesktopWrapper
 * resolved from the same scope; the supplied parameters are not read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSearchImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal class OpenScreenCaptureSearchFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        return OpenScreenCaptureSearchImpl(scope.get<DesktopWrapper>())
    }
}
