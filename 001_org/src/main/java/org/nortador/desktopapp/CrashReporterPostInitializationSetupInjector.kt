/*
 * Looks up a CrashReporterPostInitializationSetup in Koin the first time value is read, passing
 * params to its definition, and returns that same instance on every later read.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup

internal class CrashReporterPostInitializationSetupInjector(params: Any?) : KoinComponent {
    public val value: CrashReporterPostInitializationSetup by lazy(KoinPlatformTools.defaultLazyMode()) {
        // Koin gets a lambda rather than a holder, so it builds the parameters only when the
        // definition is created.
        val parameters = { parametersOf(params) }
        if (this is KoinScopeComponent)
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}
