package org.nortador.desktopapp.startup.early.impl

import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.Arch
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.sharedui.res.Strings

/**
 * Validates that the architecture of the JDK bundled inside the .app is the same as the
 * architecture of the host, both being either Intel or Apple Silicon.
 */
open class MacOsArchitectureValidator(private val appFatBinary: Boolean) : StartUpHook {

    /**
     * Probed in order; the first library whose architecture can be read decides the result, and
     * the rest are not checked.
     */
    private val libraries: List<String> = listOf(
        "libjava.dylib",
        "libosxapp.dylib",
        "libosx.dylib",
        "libosxsecurity.dylib",
        "libnio.dylib",
        "libnet.dylib",
    )
    private val basePath = "/Contents/runtime/Contents/Home/lib/"
    /**
     * Captures the architecture word at the end of the first line of `file` output, for example
     * "x86_64" or "arm64".
     */
    private val regex: Regex = Regex("^[^:]+: Mach-O 64-bit dynamically linked shared library (\\w+)$")

    /**
     * A fat binary runs on both architectures, so the check only applies to a single-architecture
     * build on macOS.
     */
    override fun getShouldRun(): Boolean = HostOS.hostOs.isMacOS() && !appFatBinary
    override fun runStartupHookAtT0() {
        val isValidArch: Boolean = isSameArchitecture()
        if (!isValidArch) {
            with(Metric.instance()) {
                counterIncrement(MetricName.APP_ERROR_START_WRONG_ARCHITECTURE)
                counterIncrement(MetricName.APP_ERROR_START)
            }
            // Only used to fill the dialog message; the exit itself happens for any mismatch.
            val arch = when (val hostRealArch = HostOS.hostRealArch) {
                Arch.UNKNOWN -> "(unknown)"
                Arch.X86 -> "Intel"
                Arch.ARM -> "Apple Silicon"
            }
            AppErrorExit.exitWithDialog(
                ExitStatus.WrongArchitecture,
                String.format(Strings.DIALOG_WRONG_ARCHITECTURE_MESSAGE, arch),
            )
        }
    }

    private fun isSameArchitecture(): Boolean {
        val hostRealArch = HostOS.hostRealArch
        // Without app.dir there is no bundle to inspect, so the check passes.
        val appDir = System.getProperty("app.dir") ?: return true

        // This is the dir in /runtime/Home/lib where the dylibs live inside the app
        val libsPath = appDir.replace("/Contents/Resources", basePath)
        for (lib in libraries) {
            val libFilename = "$libsPath$lib"
            val arch = getLibraryArchitecture(libFilename)
            if (arch == "x86_64") {
                return hostRealArch == Arch.X86
            } else if (arch == "arm64") {
                return hostRealArch == Arch.ARM
            }
        }

        // If no library is found, assume that things are the way they're supposed to be...
        return true
    }

    /**
     * Returns null on a non-zero exit code, empty output or an unmatched line; open so the probe
     * can be replaced.
     */
    protected open fun getLibraryArchitecture(libFilename: String): String? {
        val process = ProcessBuilder("file", libFilename).start()
        // Output is read fully before waitFor, so a full pipe cannot block the child process.
        val lines = process.inputStream.bufferedReader().readLines()
        val errorCode = process.waitFor()
        if (errorCode != 0 || lines.isEmpty()) return null
        return regex.find(lines[0])?.groupValues?.get(1)
    }
}
