/*
 * Locates top-level windows. The windows property collects every window EnumWindows reports into a
 * read-only set, find(predicate) stops at the first match, and find(name, className) passes the
 * lookup to FindWindow.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef

object WindowsWindowManager : Win32Locator {
    @Suppress("MemberVisibilityCanBePrivate")
    val windows
        get(): Set<WindowHandle> = mutableSetOf<WindowHandle>().also {
            user32.EnumWindows({ win: WinDef.HWND?, _: Pointer? ->
                it.add(WindowHandle(win!!))
                return@EnumWindows true
            }, null)
        }.toSet()

    fun find(predicate: (WindowHandle) -> Boolean): WindowHandle? {
        var result: WindowHandle? = null
        user32.EnumWindows({ win: WinDef.HWND?, _: Pointer? ->
            val info = WindowHandle(win!!)
            if (predicate(info)) {
                result = info
                // Returning false ends EnumWindows early, so later windows are never wrapped or
                // tested.
                false
            } else {
                true
            }
        }, null)
        return result
    }

    fun find(name: String? = null, className: String? = null): WindowHandle? =
        if (name == null && className == null) null
        else user32.FindWindow(className, name)?.let { WindowHandle(it) }
}
