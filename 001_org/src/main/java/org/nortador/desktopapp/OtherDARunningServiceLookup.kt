/*
 * Adapts a Koin get call into a function object, so that each invocation looks up an
 * OtherDARunningService with the stored qualifier and parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.OtherDARunningService

internal class OtherDARunningServiceLookup(
  private val receiver: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: () -> ParametersHolder
) : () -> OtherDARunningService {
  override fun invoke(): OtherDARunningService {
    // The lookup runs on every call, and the parameters lambda is handed to Koin rather than
    // invoked here.
    return receiver.get(qualifier = qualifier, parameters = parameters)
  }
}
