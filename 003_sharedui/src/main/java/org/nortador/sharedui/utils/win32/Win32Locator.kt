/*
 * Gives implementers the JNA User32, Kernel32 and Psapi instances. It also supplies helpers that
 * turn Win32 failure returns (false, or zero) into RuntimeExceptions carrying the last-error
 * message, and a reader for NUL-terminated buffers.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Psapi
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef

@Suppress("MemberVisibilityCanBePrivate")
interface Win32Locator {
    val user32: User32 get() = User32.INSTANCE
    val kernel32: Kernel32 get() = Kernel32.INSTANCE
    val psApi: Psapi get() = Psapi.INSTANCE
}

fun throwLastError(): Nothing = throw RuntimeException(Kernel32Util.getLastErrorMessage())
fun Boolean.checkLastError() { if (!this) throwLastError() }
/**
 * Zero counts as failure, for calls that return a count or id on success.
 */
fun Int.checkLastError() { if (this == 0) throwLastError() }
/**
 * Unwraps the JNA BOOL and applies the Boolean check.
 */
fun WinDef.BOOL.checkLastError() = booleanValue().checkLastError()

// Reads a zero-terminated string that the block writes into a buffer of the given length
fun getString(length: Int = 128, block: (CharArray) -> Unit): String =
    CharArray(length).also { block(it) }.takeWhile { it != '\u0000' }.toCharArray().let { String(it) }
