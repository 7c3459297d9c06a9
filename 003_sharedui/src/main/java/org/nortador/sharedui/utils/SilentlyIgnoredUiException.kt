package org.nortador.sharedui.utils

/**
 * [Exception] wrapper for exceptions intended to be ignored and not
 * displayed to the end user.
 */
class SilentlyIgnoredUiException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
