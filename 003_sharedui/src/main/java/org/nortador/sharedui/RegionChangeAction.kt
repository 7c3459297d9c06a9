/*
 * Suspending callable that passes its fixed region to the app's changeRegionUseCase when invoked.
 */
package org.nortador.sharedui

import org.nortador.sharedui.regionselection.Region

internal class RegionChangeAction(
    private val app: SoloDesktopApplicationBase,
    private val region: Region,
) {
  suspend operator fun invoke() {
    app.changeRegionUseCase.setRegion(region)
  }
}
