/*
 * Implements the shared UIHelper interface by forwarding each call to the platform window helper.
 * The window-flag, minimize and restore calls pass the name from GetApplicationName, while
 * activateWindow(windowTitle) uses the given title. Integer results come back unchanged.
 */
package org.nortador.desktopapp.view

import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

internal class SoloUIHelper(
    private val helper: org.nortador.solouihelper.SoloUIHelper,
    private val getApplicationName: GetApplicationName
): UIHelper {

    override fun setWindowFlags() {
        helper.setWindowFlags(getApplicationName())
    }

    override fun activateWindow() {
        helper.activateWindow()
    }

    /**
     * Showing maps to moving the window to front, not to unHide.
     */
    override fun show() {
        helper.moveToFront()
    }

    override fun deactivateWindow(): Int {
        return helper.deactivateWindow()
    }

    override fun unHide() {
        helper.unHide()
    }

    override fun minimize(): Int {
        return helper.minimize(getApplicationName())
    }

    override fun restore(): Int {
        return helper.restore(getApplicationName())
    }

    override fun activateWindow(windowTitle: String): Int {
        return helper.activateWindow(windowTitle)
    }

}
