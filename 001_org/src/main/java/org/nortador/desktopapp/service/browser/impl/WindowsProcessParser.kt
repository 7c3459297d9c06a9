/*
 * Skips three header lines and reads column 3 as the foreign address, column 4 as the state and
 * column 5 as the PID. A row is accepted only when it matches ":3513", is ESTABLISHED and is not
 * this process.
 */
package org.nortador.desktopapp.service.browser.impl

class WindowsProcessParser: DefaultProcessParser() {
    override fun getHeaderRowBoundary() = 3

    override fun processRow(row: List<String>) : String? {
        val cmd = ""
        val foreignAddress = row[3]
        val pidStr = row[5]
        val state = row[4]
        return if (!isRejectedProcess(
                cmd,
                pidStr
            ) && (foreignAddress.contains(":3513") && state.contains("ESTABLISHED"))
        ) pidStr else null
    }
}
