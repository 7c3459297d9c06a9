/*
 * Wraps params as the sole Koin injection parameter; a null value still counts as one entry.
 */
package org.nortador.desktopapp

class QualifiedKoinInstanceParameters(private val params: Any?) : () -> org.koin.core.parameter.ParametersHolder {
    override fun invoke(): org.koin.core.parameter.ParametersHolder {
        return org.koin.core.parameter.parametersOf(params)
    }
}
