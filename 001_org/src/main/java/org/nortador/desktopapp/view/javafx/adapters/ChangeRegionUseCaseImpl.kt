/*
 * Changes the region only after logout: when a user is logged in it opens the logout page, then
 * suspends until the login-state flow reports logged out, and only then updates the localization
 * service.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.first
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class ChangeRegionUseCaseImpl(
  private val openLogoutPage: OpenLogoutPage,
  private val loginStateUseCase: ObserveLoginStateUseCase,
  private val localizationService: LocalizationService,
) : ChangeRegionUseCase {
  override lateinit var delegate: ChangeRegionUseCase.Delegate
  override suspend fun setRegion(region: Region) {
    // If the user is already logged out, the first call below returns at once and no logout page
    // opens.
    if (loginStateUseCase.loginState.value.isLoggedIn()) {
      openLogoutPage(true)
    }

    // Wait until the user is logged out before changing the region
    loginStateUseCase.loginState.first { !it.isLoggedIn() }
    localizationService.setRegion(region)
  }

  /**
   * Throws if delegate is still unassigned or if the localization service has no region yet.
   */
  override fun showChangeRegionFlow() = delegate.showChangeRegionFlow(checkNotNull(localizationService.region))
}
