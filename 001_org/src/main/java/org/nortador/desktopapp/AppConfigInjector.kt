/*
 * Lazily resolves an AppConfig: the first read of value runs an AppConfigGetter bound to this
 * component, the qualifier and the wrapped params.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

class AppConfigInjector(
    qualifier: Qualifier?,
    params: Any?
): KoinComponent {
    val value: Any by lazy(
        KoinPlatformTools.defaultLazyMode(),
        AppConfigGetter(this, qualifier, AppConfigParams(params))
    )
}
