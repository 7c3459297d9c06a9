/*
 * Wraps a Win32 window handle and reads its title, class, bounds, owning process and focus state
 * from User32 on each property access. setForeground first calls SetForegroundWindow directly. If
 * that fails, or the window is still not foreground afterwards, it retries while this thread's
 * input is attached to the foreground window's thread; restore also runs under that attachment.
 * The finally block detaches the input even when the block throws. toString reads every property,
 * so each log line that includes an instance makes several system calls.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser.SW_RESTORE
import com.sun.jna.ptr.IntByReference
import mu.KotlinLogging
import java.awt.Rectangle
import com.sun.jna.platform.win32.User32

@Suppress("MemberVisibilityCanBePrivate")
class WindowHandle(private val hWnd: WinDef.HWND) : Win32Locator {
    val id: String get() = hWnd.toString()
    val name: String get() = getString { user32.GetWindowText(hWnd, it, it.size) }
    /**
     * Calls User32.INSTANCE directly, which is the same object the user32 property returns.
     */
    val rect: Rectangle get() = WinDef.RECT().also { User32.INSTANCE.GetWindowRect(hWnd, it) }.toRectangle()
    val className: String get() = getString { user32.GetClassName(hWnd, it, it.size) }
    val process: ProcessInfo
        get() = IntByReference().let {
            // The thread id is the return value, and the process id is written into the reference.
            val threadId = user32.GetWindowThreadProcessId(hWnd, it)
            ProcessInfo(it.value, threadId)
        }

    val isActive: Boolean
        get() = user32.GetActiveWindow() == hWnd
    val isForeground: Boolean
        get() = user32.GetForegroundWindow() == hWnd
    val isVisible: Boolean
        get() = user32.IsWindowVisible(hWnd)

    private fun setForegroundInternal() {
        // check throws IllegalStateException, which setForeground catches to start the retry.
        check(user32.SetForegroundWindow(hWnd)) {
            "$this SetForegroundWindow failed"
        }
        // A true result is not relied on alone, so the foreground state is read again.
        check(isForeground) {
            "$this Unexpectedly not in foreground after successful call to SetForegroundWindow"
        }
        logger.info { "$this SetForegroundWindow succeeded" }
    }

    fun setForeground() {
        if (isForeground) {
            logger.info { "$this is already foreground" }
        } else {
            // If the retry with attached input fails as well, its exception reaches the caller.
            runCatching {
                setForegroundInternal()
            }.onFailure { initialError ->
                logger.warn { "$this initially failed to set to foreground: ${initialError.message} ..." }
                withThreadInput {
                    setForegroundInternal()
                }
            }
        }
    }

    fun moveToTopWithoutRequestingFocus() {
        // Changes the z-order only, without the foreground checks and retry that setForeground
        // uses.
        user32.BringWindowToTop(hWnd)
    }

    fun restore() {
        withThreadInput {
            user32.ShowWindow(hWnd, SW_RESTORE)
        }
    }

    // Runs the block with this thread's input attached to the foreground window's thread
    private fun <T> withThreadInput(block: () -> T): T {
        val foregroundWindow = user32.GetForegroundWindow()
        // With no foreground window there is no thread to attach to, so the block runs unattached.
        if (foregroundWindow == null) {
            logger.info { "Foreground window == null, not attaching thread input" }
            return block()
        }
        val handle = WindowHandle(foregroundWindow)
        logger.info { "Attaching thread input to: $handle ..." }
        val currentThreadId = kernel32.GetCurrentThreadId().let { WinDef.DWORD(it.toLong()) }
        val foregroundWindowThreadId = WinDef.DWORD(handle.process.threadId.toLong())
        // A failed attach is only logged, and the block still runs.
        if (!user32.AttachThreadInput(currentThreadId, foregroundWindowThreadId, true)) {
            logger.warn { "Failed to attach thread input: ${Kernel32Util.getLastErrorMessage()}" }
        } else {
            logger.info { "Attached thread input" }
        }
        try {
            return block()
        } finally {
            // Detaching here stops the two threads from sharing input state after the block ends,
            // whether it returns or throws.
            if (!user32.AttachThreadInput(currentThreadId, foregroundWindowThreadId, false)) {
                logger.warn { "Failed to detach thread input: ${Kernel32Util.getLastErrorMessage()}" }
            } else {
                logger.info { "Detached thread input" }
            }
        }
    }

    override fun toString() =
        "WindowInfo(id='$hWnd', " +
                "text='$name', " +
                "className='$className', " +
                "rect=$rect, " +
                "isActive=$isActive, " +
                "isForeground=$isForeground, " +
                "isVisible=$isVisible, " +
                "threadId=$process)"
}

/**
 * One file-level logger is shared by all WindowHandle instances.
 */
private val logger = KotlinLogging.logger { }
