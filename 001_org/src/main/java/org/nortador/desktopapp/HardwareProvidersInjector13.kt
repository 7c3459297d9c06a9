/*
 * Looks up HardwareProviders through Koin the first time value is read and keeps that instance,
 * passing params as the single definition parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.providers.HardwareProviders

public class HardwareProvidersInjector13(params: Any?) : KoinComponent {
    public val `value`: HardwareProviders by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      val qualifier: Qualifier? = null
      val parameters = { parametersOf(params) }
      if (component is KoinScopeComponent) {
        component.scope.get(HardwareProviders::class, qualifier, parameters)
      } else {
        // A null qualifier picks the unnamed definition; if none is registered Koin throws, and
        // lazy retries on the next read.
        component.getKoin().scopeRegistry.rootScope.get(HardwareProviders::class, qualifier, parameters)
      }
    }
}
