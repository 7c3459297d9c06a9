/*
 * Lazily fetches SoloAppWrapper from Koin on the first read of value and reuses it after that;
 * params reaches the definition as its one parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

public class SoloAppWrapperInjector(params: Any?) : KoinComponent {
    public val `value`: SoloAppWrapper by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      // A null qualifier means the default, unnamed SoloAppWrapper binding is requested.
      val qualifier: Qualifier? = null
      val parameters = { parametersOf(params) }
      if (component is KoinScopeComponent) {
        component.scope.get(SoloAppWrapper::class, qualifier, parameters)
      } else {
        component.getKoin().scopeRegistry.rootScope.get(SoloAppWrapper::class, qualifier, parameters)
      }
    }
}
