/*
 * Hides annotations in two places kept in step: the view model's annotations, then the desktop
 * overlay state's visibility flag, which is set to false.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase

class HideAnnotationsUseCaseImpl(
  private val annotationsViewModel: AnnotationsViewModel,
  private val annotationsOverlayState: AnnotationsOverlayState,
) : HideAnnotationsUseCase {
  override operator fun invoke() {
    annotationsViewModel.hideAnnotations()
    annotationsOverlayState.visibility = false
  }
}
