/*
 * Identifies a process and one of its threads, and resolves the process's executable path again on
 * every read of path.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.WinDef.MAX_PATH
import com.sun.jna.platform.win32.WinNT.PROCESS_QUERY_INFORMATION

class ProcessInfo(val processId: Int, val threadId: Int) : Win32Locator {
    val path: String
        get() {
            val handle = kernel32.OpenProcess(PROCESS_QUERY_INFORMATION, false, processId)
            try {
                // At most MAX_PATH characters are read, and the text stops at the first NUL.
                return getString(MAX_PATH) { psApi.GetModuleFileNameExW(handle, null, it, it.size) }
            } finally {
                kernel32.CloseHandle(handle)
            }
        }

    /**
     * Calls path, so each call opens a process handle.
     */
    override fun toString(): String = "ThreadId(processId=$processId, threadId=$threadId, path='$path')"
}
