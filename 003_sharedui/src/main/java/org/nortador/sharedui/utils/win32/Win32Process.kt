/*
 * Starts a Windows process through CreateProcess with no console window and logs failures. On
 * success it closes the returned process and thread handles at once, so the caller gets only a
 * success flag and no means to wait on or track the child.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import mu.KotlinLogging

object Win32Process : Win32Locator {
    private val logger = KotlinLogging.logger { }

    fun createDetachedProcess(command: String, vararg arguments: String) : Boolean {
        val startupInfo = WinBase.STARTUPINFO()
        val processInformation = WinBase.PROCESS_INFORMATION()

        // CREATE_NO_WINDOW | CREATE_DEFAULT_ERROR_MODE
        val creationFlags = WinDef.DWORD(0x0C000000L)
        // The executable is quoted so a path with spaces stays one token, and arguments are added
        // unquoted with single spaces; for example, C:\a b\x.exe with -v gives "C:\a b\x.exe" -v.
        val result = kernel32.CreateProcess(
            command,
            (listOf("\"$command\"") + arguments).joinToString(" "),
            null,
            null,
            false,
            creationFlags,
            null,
            null,
            startupInfo,
            processInformation
        )

        // Closing both handles does not end the child process.
        if (result) {
            kernel32.CloseHandle(processInformation.hProcess)
            kernel32.CloseHandle(processInformation.hThread)
        } else {
            // Argument values are left out of the log
            logger.error { "Error executing process: command: $command arguments: ${arguments.joinToString { "" }} error: ${kernel32.GetLastError()}" }
        }
        return result
    }
}
