/*
 * Opens the help address from the environment configuration through the desktop wrapper on each
 * invocation.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase

class OpenHelpUseCaseImpl(
    private val stageConfig: StageConfig,
    private val desktop: DesktopWrapper
) : OpenHelpUseCase {

    override operator fun invoke() {
        // A malformed address makes URI.create throw IllegalArgumentException to the caller.
        desktop.browse(URI.create(stageConfig.environmentConfig.helpUrl))
    }
}
