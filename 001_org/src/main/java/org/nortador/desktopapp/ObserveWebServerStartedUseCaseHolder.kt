/*
 * Wraps a lazy Koin lookup of ObserveWebServerStartedUseCase, parameterized by params.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

internal class ObserveWebServerStartedUseCaseHolder(
  params: Any
) : KoinComponent {
  /**
   * Resolved on first access, with params as the only injection parameter.
   */
  val value: ObserveWebServerStartedUseCase by inject { parametersOf(params) }
}
