package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.WinDef.MAX_PATH
import com.sun.jna.platform.win32.WinNT.PROCESS_QUERY_INFORMATION

/**
 * Path reads the executable through a process handle opened with query rights; on failure the
 * buffer stays zeroed and the path is empty.
 */
class ProcessInfo(val processId: Int, val threadId: Int) : Win32Locator {
    val path: String
        get() = getString(MAX_PATH) { psApi.GetModuleFileNameExW(kernel32.OpenProcess(PROCESS_QUERY_INFORMATION, false, processId), null, it, it.size) }

    override fun toString(): String = "ThreadId(processId=$processId, threadId=$threadId, path='$path')"
}
