/*
 * Stands in for opening accessibility settings on a host OS with no real action: invoking it only
 * logs a warning naming that OS.
 */
package org.nortador.desktopapp.view.javafx.adapters

import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenAccessibilitySettingsDummy(
    private val hostOS: OS,
) : OpenAccessibilitySettings {

    private val logger = KotlinLogging.logger {}

    override operator fun invoke() {
        logger.warn { "OpenAccessibilitySettingsDummy invoked because current OS is $hostOS " }
    }
}
