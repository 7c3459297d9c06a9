/*
 * Detects the host OS and processor architecture through JNA's Platform, computing each lazily
 * once. hostArch is the running JVM's architecture. hostRealArch reports ARM when an Intel JVM
 * runs under macOS Rosetta translation, which is detected by running sysctl.
 */
package org.nortador.desktopapp.os

import com.sun.jna.Platform

@Suppress("MemberVisibilityCanBePrivate")
object HostOS {

    /**
     * Throws Error on any OS other than macOS, Linux or Windows; a failed lazy initialization is
     * retried on the next access.
     */
    val hostOs: OS by lazy {
        when (Platform.getOSType()) {
            Platform.MAC -> OS.MacOS
            Platform.LINUX -> OS.Linux
            Platform.WINDOWS -> OS.Windows
            else -> throw Error("Unknown os type ${Platform.getOSType()}")
        }
    }

    val hostArch: Arch by lazy {
        when {
            Platform.isARM() -> Arch.ARM
            Platform.isIntel() -> Arch.X86
            else -> Arch.UNKNOWN
        }
    }

    val hostRealArch: Arch by lazy {
        when {
            Platform.isARM() -> Arch.ARM
            Platform.isIntel() -> when (isRosetta) {
                true -> Arch.ARM
                false -> Arch.X86
            }

            else -> Arch.UNKNOWN
        }
    }

    private val isRosetta: Boolean by lazy {
        when (hostOs) {
            OS.MacOS -> isRosettaInternal()

            else -> false
        }

    }

    private fun isRosettaInternal(): Boolean {
        val process = ProcessBuilder("sysctl", "-n", "sysctl.proc_translated").start()
        val result = process.inputStream.bufferedReader().readLines()
        val exitValue = process.waitFor()

        // Only a zero exit code with a first output line other than "0" counts as translated.
        return exitValue == 0 && result.isNotEmpty() && result[0] != "0"
    }
}
