/*
 * Fetches the LogbackService from Koin once, when value is first read, handing params to its
 * definition and returning the cached instance afterwards.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.log.LogbackService

public class LogbackServiceInjector(params: Any?) : KoinComponent {
    public val value: LogbackService by lazy(KoinPlatformTools.defaultLazyMode()) {
        // parametersOf wraps params as the single positional parameter that the definition
        // receives.
        val parameters = { parametersOf(params) }
        if (this is KoinScopeComponent)
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}
