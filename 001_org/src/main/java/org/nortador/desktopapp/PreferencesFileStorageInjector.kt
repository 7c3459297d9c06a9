/*
 * Provides PreferencesFileStorage from Koin through a lazily resolved value, so the lookup and any
 * creation happen on first access rather than at construction.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

public class PreferencesFileStorageInjector(params: Any?) : KoinComponent {
    public val `value`: PreferencesFileStorage by lazy(mode = KoinPlatformTools.defaultLazyMode()) {
      val component: KoinComponent = this
      val qualifier: Qualifier? = null
      val parameters = { parametersOf(params) }
      // A scoped component would resolve from its own scope; otherwise the global Koin root scope
      // supplies the instance.
      if (component is KoinScopeComponent) {
        component.scope.get(PreferencesFileStorage::class, qualifier, parameters)
      } else {
        component.getKoin().scopeRegistry.rootScope.get(PreferencesFileStorage::class, qualifier,
            parameters)
      }
    }
}
