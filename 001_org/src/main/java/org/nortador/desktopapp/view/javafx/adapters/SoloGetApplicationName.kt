/*
 * Returns the display name from the stage's application config, reading it again on every call.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

class SoloGetApplicationName(
    private val stageConfig: StageConfig,
) : GetApplicationName {
    override fun invoke() = stageConfig.applicationConfig.appDisplayName
}
