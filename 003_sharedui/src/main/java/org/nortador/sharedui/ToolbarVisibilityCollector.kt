/*
 * Forwards each toolbar visibility change to the avatar view model, together with the app's login,
 * extension, accessibility, microphone, help and battery handlers.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class ToolbarVisibilityCollector(private val app: SoloDesktopApplicationBase) :
    FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    app.avatarViewModel.onAvatarEvent(
        SoloAvatarEvent.ToolbarVisibilityChanged(
            value,
            app.loginFunction,
            app.installBrowserExtension,
            app.openAccessibilitySettings,
            app.reRequestMicrophonePermissions,
            app.openHelpFunction,
            app.batteryLevelUseCase,
        )
    )
    // Only an opening notifies the recommendation view model, and only after the avatar event is
    // sent.
    if (value) app.recommendationViewModel.onToolbarOpened()
  }
}
