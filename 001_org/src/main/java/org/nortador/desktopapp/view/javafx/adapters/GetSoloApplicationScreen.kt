/*
 * Picks the screen for the app: on Windows and macOS the first non-primary screen, or the primary
 * screen when only one exists; on any other system the primary screen.
 */
package org.nortador.desktopapp.view.javafx.adapters

import javafx.stage.Screen
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.GetApplicationScreen

class GetSoloApplicationScreen(
  private val hostOs: OS,
) : GetApplicationScreen {
  override fun invoke(): Screen = when (hostOs) {
    OS.Windows -> calculateSecondaryScreen()
    OS.MacOS -> calculateSecondaryScreen()
    else -> Screen.getPrimary()
  }

  private fun calculateSecondaryScreen() = if (Screen.getScreens().size == 1) {
    Screen.getPrimary()
  } else {
    Screen.getScreens().filterNot { it == Screen.getPrimary() }.firstOrNull() ?: Screen.getPrimary()
  }
}
