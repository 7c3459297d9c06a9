/*
 * Picks a process ID from tabular process output. It skips getHeaderRowBoundary lines, splits each
 * remaining line on whitespace and returns the PID of the first row processRow accepts, or null.
 * Subclasses change the header count and column layout.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KotlinLogging

open class DefaultProcessParser: ProcessParser {
    private val currentPid = ProcessHandle.current().pid().toString()
    private val logger = KotlinLogging.logger {}
    private val rejectedProcesses = arrayOf("nortador", "java")

    open fun isRejectedProcess(command: String, pidToCheck: String): Boolean {
        logger.debug { "Checking command \"${command.ifBlank { "-unknown-" }}\" with processId $pidToCheck against current $currentPid" }
        // Exact, case-insensitive match against rejectedProcesses; this JVM's own PID is rejected
        // too.
        if (command.lowercase() in rejectedProcesses) return true
        return currentPid == pidToCheck
    }

    open fun getHeaderRowBoundary() = 1

    override fun process(lines: Array<String>): String? {
        var resultPid: String?
        for (line in lines.copyOfRange(
            getHeaderRowBoundary(),
            lines.size
        )) {
            val data = line.split(Regex("\\s+"))
            resultPid = processRow(data)
            if (resultPid != null) return resultPid
        }
        return null
    }

    open fun processRow(row: List<String>) : String? {
        // Expects the command in column 0 and the PID in column 1; a shorter row throws.
        val cmd = row[0]
        val pidStr = row[1]
        return if (!isRejectedProcess(cmd, pidStr)) pidStr else null
    }
}
