/*
 * Supplies Koin with exactly one injection parameter, params, even when it is null.
 */
package org.nortador.desktopapp

class KoinInstanceParameters(private val params: Any?) : () -> org.koin.core.parameter.ParametersHolder {
    override fun invoke(): org.koin.core.parameter.ParametersHolder {
        return org.koin.core.parameter.parametersOf(params)
    }
}
