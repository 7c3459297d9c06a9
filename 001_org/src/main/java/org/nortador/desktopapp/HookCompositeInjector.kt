/*
 * Gets the HookComposite from Koin on first access to value and keeps it, forwarding params to the
 * definition as its only parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.startup.HookComposite

public class HookCompositeInjector(params: Any?) : KoinComponent {
    public val value: HookComposite by lazy(KoinPlatformTools.defaultLazyMode()) {
        val parameters = { parametersOf(params) }
        // A scope component resolves from its own scope; any other component falls back to the
        // root scope of its Koin instance.
        if (this is KoinScopeComponent)
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}
