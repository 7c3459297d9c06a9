/*
 * Forwards each hide-dice invocation straight to the dice view model's hideDice.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase

class HideDiceUseCaseImpl(
  private val diceViewModel: DiceViewModel,
) : HideDiceUseCase {
  override operator fun invoke() {
    diceViewModel.hideDice()
  }
}
