/*
 * Returns a text dump of all live JVM threads, including their locked monitors and synchronizers.
 */
package org.nortador.desktopapp.crashreporter

import java.lang.management.ManagementFactory

class ThreadDumpRecorder {
    fun record(): String {
        val threadDump = StringBuffer("Thread dump: ${System.lineSeparator()}")
        val threadMXBean = ManagementFactory.getThreadMXBean()

        // ThreadInfo.toString prints at most eight stack frames per thread.
        threadMXBean.dumpAllThreads(true, true).forEach {
            threadDump.append(it.toString())
        }

        return threadDump.toString()
    }
}
