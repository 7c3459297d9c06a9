/*
 * Contract for extracting one PID from output lines, or null.
 */
package org.nortador.desktopapp.service.browser.impl

interface ProcessParser {

    fun process(lines: Array<String>): String?

}
