/*
 * Adapts the clear-annotations use case to the annotations view model by forwarding each
 * invocation to clearAnnotations.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase

class ClearAnnotationsUseCaseImpl(
  private val annotationsViewModel: AnnotationsViewModel,
) : ClearAnnotationsUseCase {
  override operator fun invoke() {
    annotationsViewModel.clearAnnotations()
  }
}
