/*
 * Opens the explore address from the environment configuration through the desktop wrapper each
 * time the use case is invoked.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase

class OpenExploreUseCaseImpl(
    private val stageConfig: StageConfig,
    private val desktop: DesktopWrapper
) : OpenExploreUseCase {
    override fun invoke() {
        // URI.create throws IllegalArgumentException on a malformed address, and nothing here
        // catches it.
        desktop.browse(URI.create(stageConfig.environmentConfig.exploreUrl))
    }
}
