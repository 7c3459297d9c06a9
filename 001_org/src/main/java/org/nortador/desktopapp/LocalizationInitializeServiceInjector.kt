/*
 * Defers getting a LocalizationInitializeService from Koin until value is first accessed, then
 * returns that same cached instance, with params handed to the definition.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.service.localization.LocalizationInitializeService

public class LocalizationInitializeServiceInjector(params: Any?) : KoinComponent {
    public val `value`: LocalizationInitializeService by lazy(mode =
        KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      val qualifier: Qualifier? = null
      val parameters = { parametersOf(params) }
      if (component is KoinScopeComponent) {
        component.scope.get(LocalizationInitializeService::class, qualifier, parameters)
      } else {
        component.getKoin().scopeRegistry.rootScope.get(LocalizationInitializeService::class, qualifier,
            parameters)
      }
    }
}
