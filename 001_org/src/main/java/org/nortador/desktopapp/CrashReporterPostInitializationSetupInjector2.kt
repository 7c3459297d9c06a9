/*
 * Gets a CrashReporterPostInitializationSetup from Koin lazily, forwarding the constructor
 * argument as the single definition parameter and caching the result in value.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup

internal class CrashReporterPostInitializationSetupInjector2(params: Any?) : KoinComponent {
    public val value: CrashReporterPostInitializationSetup by lazy(KoinPlatformTools.defaultLazyMode()) {
        val parameters = { parametersOf(params) }
        // A null qualifier picks the unqualified definition, and the requested type is inferred
        // from the declared type of value.
        if (this is KoinScopeComponent)
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}
