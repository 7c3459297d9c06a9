/*
 * Emits Unit on a shared flow, exposed read-only, to tell collectors to hide the app.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase

class HideAppNotificationUseCaseImpl : HideAppNotificationUseCase {
  private val _notifyHideApp = MutableSharedFlow<Unit>()
  override val notifyHideApp: SharedFlow<Unit> = _notifyHideApp.asSharedFlow()

  override suspend operator fun invoke() {
    // With no replay or buffer, this suspends until current collectors take the value, and the
    // value is lost if none are collecting.
    _notifyHideApp.emit(Unit)
  }
}
