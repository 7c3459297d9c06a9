package org.nortador.desktopapp.view.wrapper.impl

import java.io.IOException

/**
 * Used when the desktop is unable to perform a certain action
 * such as open the default browser when the feature is not
 * supported.
 */
class DesktopWrapperException(message: String) : IOException(message)
