/*
 * Resolves a HardwareProviders instance from Koin on the first read of value, forwarding the
 * constructor argument as an injection parameter and caching the result for later reads.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.providers.HardwareProviders

public class HardwareProvidersInjector12(params: Any?) : KoinComponent {
    public val `value`: HardwareProviders by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      val qualifier: Qualifier? = null
      // Wrapped in a lambda so parametersOf runs only when Koin builds the instance.
      val parameters = { parametersOf(params) }
      if (component is KoinScopeComponent) {
        component.scope.get(HardwareProviders::class, qualifier, parameters)
      } else {
        component.getKoin().scopeRegistry.rootScope.get(HardwareProviders::class, qualifier, parameters)
      }
    }
}
