package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Resolves an instance of [T] from Koin, passing [params] as the single injection parameter.
 */
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T {
    // Anonymous KoinComponent exists only to reach the global Koin context for this one lookup.
    return object : KoinComponent {
        /**
         * The lazy delegate resolves on the first read of value, which happens immediately below.
         */
        val value: T by inject(parameters = KoinInstanceParameters(params))
    }.value
}
