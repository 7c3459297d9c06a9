/*
 * Exception whose message comes from the thrower, used when silence is detected.
 */
package org.nortador.desktopapp.ptt

class SilenceDetectedException(message: String) : Exception(message)
