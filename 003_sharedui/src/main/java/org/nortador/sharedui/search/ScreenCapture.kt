package org.nortador.sharedui.search

import java.io.File

import javafx.stage.Screen

/**
 *
 * This interface is responsible to capture the screen and it has a minimal responsibility of returning a screenshot
 * of a user selected portion of the screen in an image (File).
 * */
interface ScreenCapture {
    /**
     * Checked before the overlay is shown; false leads to a reported error instead of a capture.
     */
    fun isPermissionGranted(): Boolean
    /**
     * x, y, w and h give the selected area on the given screen; the result is an image file of
     * that area.
     */
    fun capture(screen: Screen, x: Double, y: Double, w: Double, h: Double): File
}
