/*
 * Hides the spotlight in the view model, then marks the desktop spotlight overlay state invisible,
 * so the two stay in step.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

class HideSpotlightUseCaseImpl(
  private val spotlightViewModel: SpotlightViewModel,
  private val spotlightOverlayState: SpotlightOverlayState,
) : HideSpotlightUseCase {
  override operator fun invoke() {
    spotlightViewModel.hideSpotlight()
    spotlightOverlayState.visibility = false
  }
}
