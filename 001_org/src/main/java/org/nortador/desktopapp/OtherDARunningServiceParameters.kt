/*
 * Function object that wraps params in a new ParametersHolder each time it is invoked.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class OtherDARunningServiceParameters(
  private val params: Any
) : () -> ParametersHolder {
  override fun invoke(): ParametersHolder = parametersOf(params)
}
