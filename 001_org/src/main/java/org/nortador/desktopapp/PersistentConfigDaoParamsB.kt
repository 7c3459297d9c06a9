/*
 * Wraps one value, possibly null, as a one-element Koin parameter list on each call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

class PersistentConfigDaoParamsB(
    private val params: Any?
): () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        return parametersOf(params)
    }
}
