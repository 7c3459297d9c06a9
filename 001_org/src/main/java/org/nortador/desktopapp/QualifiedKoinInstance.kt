/*
 * Resolves a qualified Koin instance of a reified type, passing one optional injection parameter.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.Qualifier

/**
 * Desktop'ta Qualifier kullanarak Koin'den instance alma
 */
inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T {
    return object : KoinComponent {
        /**
         * Reading value at once forces the lazy inject before returning.
         */
        val value: T by inject(qualifier, parameters = QualifiedKoinInstanceParameters(params))
    }.value
}
