package org.nortador.desktopapp.view.wrapper

import java.net.URI

interface DesktopWrapper {

    /**
     * On macOS, sets the quit strategy so that quitting the app
     * closes all of its windows.
     */
    fun setQuitStrategy()

    /**
     * @param uri URI to be opened in the default browser
     */
    fun browse(uri: URI)
}
