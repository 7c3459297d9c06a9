/*
 * Moves startup from the splash screen to the main window: it hides the splash, starts soloApp on
 * the primary stage, and then, on macOS only, tries to make that stage available on all spaces.
 */
package org.nortador.desktopapp

import javafx.stage.Stage
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.view.makeAvailableOnAllSpaces
import org.nortador.sharedui.logger
import org.nortador.sharedui.splash.SplashScreen

/**
 * Hides the splash and shows the main window on [primaryStage]; runs on the JavaFX thread.
 */
internal fun showMainWindow(application: OriginApplication, primaryStage: Stage) =
  PrimaryStageShowStep(application, primaryStage).execute()

private class PrimaryStageShowStep(
  private val application: OriginApplication,
  private val primaryStage: Stage
) {

  fun execute() {
    SplashScreen.hide()

    application.soloApp.start(primaryStage)

    if (HostOS.hostOs.isMacOS()) {
      // Errors are logged and not rethrown, so the already started window stays up.
      try {
        primaryStage.makeAvailableOnAllSpaces()
      } catch (e: Exception) {
        logger.error(e) { "Failed to set primary stage collection behavior" }
      }
    }
  }

}
