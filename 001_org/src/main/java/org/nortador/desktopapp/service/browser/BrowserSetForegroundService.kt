/*
 * Declares focusing a window by its title and returning a SetForegroundResult.
 */
package org.nortador.desktopapp.service.browser

interface BrowserSetForegroundService {
    fun setForeground(params: SetForegroundParams): SetForegroundResult
}
