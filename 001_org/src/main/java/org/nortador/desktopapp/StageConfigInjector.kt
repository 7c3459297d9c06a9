/*
 * Obtains the StageConfig from Koin lazily on the first read of value, passing params as a
 * definition parameter, and caches the instance.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.config.StageConfig

public class StageConfigInjector(params: Any?) : KoinComponent {
    public val value: StageConfig by lazy(KoinPlatformTools.defaultLazyMode()) {
        val parameters = { parametersOf(params) }
        if (this is KoinScopeComponent)
            // Without its own scope, the component asks the root scope of getKoin() for the
            // unqualified StageConfig.
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}
