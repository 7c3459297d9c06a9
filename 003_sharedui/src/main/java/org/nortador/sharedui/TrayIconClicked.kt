/*
 * Wraps the application in a no-argument function that forwards each call to onTrayIconClicked.
 */
package org.nortador.sharedui

private class TrayIconClicked(private val target: SoloDesktopApplicationBase) : () -> Unit {
    override fun invoke() {
        target.onTrayIconClicked()
    }
}
