package org.nortador.desktopapp.service.browser.applications

import com.lordcodes.turtle.shellRun
import net.harawata.appdirs.AppDirs
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplication

internal abstract class BaseBrowserApplication(
    protected val appDirs: AppDirs,
    protected val hostOs: OS
) : BrowserApplication {
    override fun open(profile: String?, url: String?) {
        val arguments = (execArguments + getOtherArguments(profile, url)).joinToString(" ")
        // Hosts that are neither macOS nor Windows do nothing here and raise no error.
        if (hostOs.isMacOS()) {
            shellRun("bash", listOf("-c", arguments))
        } else if (hostOs.isWindows()) {
            shellRun("cmd", listOf("/c", arguments))
        }
    }

    protected abstract val execArguments: Iterable<String>
    protected abstract val specificUrlPrefix: String

    private fun getOtherArguments(profile: String?, url: String?): Iterable<String> {
        val arguments = mutableListOf<String>()
        if (url != null) {
            arguments.add(quote(url))
        }
        if (profile != null) {
            // "--args" must come after the URL so the open command hands the profile flag to the
            // browser.
            arguments.add("--args")
            arguments.add("--profile-directory=${quote(profile)}")
        }
        return arguments
    }

    // Wraps a value in single quotes; for bash, embedded single quotes are escaped so they cannot end the quoting,
    // for cmd, the value is wrapped in double quotes and its special characters, those quotes included, are escaped with a caret
    private fun quote(value: String): String =
        if (hostOs.isMacOS()) "'" + value.replace("'", "'\\''") + "'" else "^\"" + escapeForCmd(value) + "^\""

    /**
     * Each of these cmd metacharacters gets a caret in front, so "a&b" becomes "a^&b".
     */
    private fun escapeForCmd(value: String): String =
        value.replace(Regex("[\\^&|<>()%!\"]"), "^\$0")
}
