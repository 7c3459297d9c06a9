package org.nortador.desktopapp.view.javafx.adapters

import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings

/**
 * An implementation of the [OpenScreenCaptureSettings] where settings pages
 * cannot be opened; invoking it only logs a warning.
 */
class OpenScreenCaptureSettingsDummy(
    private val hostOS: OS
) : OpenScreenCaptureSettings {

    private val logger = KotlinLogging.logger {}
    /**
     * Does nothing besides log, and naming the host OS shows why this no-op was chosen.
     */
    override fun invoke() {
        logger.warn {
            "OpenScreenCaptureSettingsDummy invoked because current OS is $hostOS "
        }
    }
}
