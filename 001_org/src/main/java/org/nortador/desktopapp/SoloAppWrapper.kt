/*
 * Starting only applies the quit strategy of the given desktop wrapper.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.view.wrapper.DesktopWrapper

class SoloAppWrapper(val desktopWrapper: DesktopWrapper) {
    fun start() {
        desktopWrapper.setQuitStrategy()
    }
}
