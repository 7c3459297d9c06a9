/*
 * Resolves UIHelper through Koin when value is first read and caches it, passing params along as
 * the definition's parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.nortador.sharedui.utils.UIHelper

public class UIHelperInjector(params: Any?) : KoinComponent {
    public val `value`: UIHelper by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      val qualifier: Qualifier? = null
      val parameters = { parametersOf(params) }
      if (component is KoinScopeComponent) {
        component.scope.get(UIHelper::class, qualifier, parameters)
      } else {
        // Root scope of the started Koin instance; reading value before Koin is started fails
        // rather than returning null.
        component.getKoin().scopeRegistry.rootScope.get(UIHelper::class, qualifier, parameters)
      }
    }
}
