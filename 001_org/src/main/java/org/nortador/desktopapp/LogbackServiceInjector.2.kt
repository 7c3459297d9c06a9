/*
 * Lazily resolves an unqualified LogbackService with the given params; value is typed Any, so
 * readers must cast.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

class LogbackServiceInjector(
    params: Any?
): KoinComponent {
    val value: Any by lazy(
        KoinPlatformTools.defaultLazyMode(),
        LogbackServiceGetter(this, null, LogbackServiceParams(params))
    )
}
