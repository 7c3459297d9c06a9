package org.nortador.desktopapp

import kotlin.system.exitProcess
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.sharedui.fxviews.utils.BaseDialog
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.splash.SplashScreen

/**
 * Shows the first-run region selection on the JavaFX thread; see [RegionSelectionStep].
 */
internal fun regionFallback(
  application: OriginApplication,
  appArgs: Array<String>,
  localizationInitializeService: LocalizationInitializeService,
  appConfig: AppConfig
) = RegionSelectionStep(application, appArgs, localizationInitializeService, appConfig).execute()

/**
 * Startup step: show region selection screen.
 *
 * 1. [SplashScreen.hide].
 *
 * 2. If the dialog is dismissed, exit the app.
 *
 * 3. Otherwise, apply the selected region and locale, update crash reporter, and
 * hide the dialog.
 *
 * 4. If this is an crash recover restart, keeps the splash screen hidden.
 */
private class RegionSelectionStep(
  private val application: OriginApplication,
  private val appArgs: Array<String>,
  private val localizationInitializeService: LocalizationInitializeService,
  private val appConfig: AppConfig
) {

  fun execute() {
    SplashScreen.hide()

    // Hide the splash first so it cannot cover the dialog; showDialog is expected to return only
    // after the dialog is closed.
    RegionSelectionDialog(
      null,
      { _: BaseDialog -> exitProcess(0) },
      { dialog: BaseDialog, selectedRegion: Region ->
        localizationInitializeService.setRegionAndLocale(selectedRegion)
        // Runs after the locale is set, so the crash reporter sees the chosen region.
        initOrUpdateCrashReporter(appConfig, selectedRegion)
        dialog.hideDialog()
      }
    ).showDialog()

    // After a crash restart the splash stays hidden; otherwise it comes back for the remaining
    // startup steps.
    if (!application.restartingFromCrash(appArgs)) {
      SplashScreen.show()
    }
  }

}
