/*
 * Lazily resolves an unqualified PersistentConfigDao through PersistentConfigDaoGetterA; value is
 * typed Any, so readers must cast.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class PersistentConfigDaoInjectorA(
    params: Any?
): KoinComponent {
    val value: Any by lazy(
        KoinPlatformTools.defaultLazyMode(),
        PersistentConfigDaoGetterA(this, null, PersistentConfigDaoParamsA(params))
    )
}
