/*
 * Detects the host operating system once, when this file's state is first used, and exposes it
 * along with the running process's executable file name and the paths to the Windows cmd and
 * PowerShell interpreters.
 */
package org.nortador.sharedui.utils

import java.nio.file.Paths
import kotlin.io.path.name

private val osName = System.getProperty("os.name")
/**
 * "Mac" may appear anywhere in the name, but Windows and Linux must be prefixes; any other name
 * makes the first use of this file's values throw IllegalStateException.
 */
private val currentOs = when {
    osName.contains("Mac") -> SystemOs.MACOS
    osName.startsWith("Win") -> SystemOs.WINDOWS
    osName.startsWith("Linux") -> SystemOs.LINUX
    else -> error("Unsupported OS: $osName")
}

val targetOs
    get() = currentOs

val processName by lazy {
    ProcessHandle.current().info().command().map { Paths.get(it).fileName.name }.orElse("")
}

val cmdPath
    get() = System.getenv("ComSpec")?.takeIf { "cmd.exe" in it } ?: run {
        System.getenv("SystemRoot")?.let { "${it}\\system32\\cmd.exe" } ?: "c:\\windows\\system32\\cmd.exe"
    }

val powerShellPath
    get() = System.getenv("SystemRoot")?.let { "$it\\system32\\WindowsPowerShell\\v1.0\\powershell.exe" }
        ?: "C:\\Windows\\system32\\WindowsPowerShell\\v1.0\\powershell.exe"
