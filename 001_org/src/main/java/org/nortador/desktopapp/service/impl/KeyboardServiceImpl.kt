package org.nortador.desktopapp.service.impl

import com.sun.jna.NativeLong
import com.sun.jna.platform.unix.X11
import com.sun.jna.platform.win32.Win32VK
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Robot
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService

/**
 * Presses keys and turns the mouse wheel through java.awt.Robot. A combination is pressed in the
 * given order, held for keyboardRobotPressedTime ms and released in reverse order. The volume
 * keys, which Robot cannot press, go through user32 SendInput on Windows and the XTest extension
 * (the XF86 audio keys) on Linux.
 */
class KeyboardServiceImpl(
    private val robot: Robot,
    private val hostOs: OS,
    private val config: StageConfig,
) : KeyboardService {
    private val logger = KotlinLogging.logger {}

    /**
     * Names are AWT key names without the VK_ prefix, in any case ("control", "shift", "t", "f5"),
     * or one of the aliases below. A combination with an unknown name is not pressed at all: it throws.
     */
    override suspend fun processStrings(keycombo: Collection<String>) {
        val codes = keycombo.map { name ->
            keyCodeOf(name) ?: throw IllegalArgumentException("Unknown key name: $name, key combination $keycombo not pressed")
        }
        processCodes(codes)
    }

    override suspend fun processCodes(keycombo: Collection<Int>) {
        logger.debug { "Pressing key codes: $keycombo" }
        val pressed = mutableListOf<Int>()
        try {
            keycombo.forEach { code ->
                robot.keyPress(code)
                pressed.add(code)
            }
            delay(config.applicationConfig.keyboardRobotPressedTime)
        } finally {
            // Released even when a press failed, so no key stays held down.
            pressed.asReversed().forEach { code -> robot.keyRelease(code) }
        }
    }

    override suspend fun takeScreenshot() {
        when (hostOs) {
            // Whole screen saved to the desktop
            OS.MacOS -> processCodes(listOf(KeyEvent.VK_META, KeyEvent.VK_SHIFT, KeyEvent.VK_3))
            // Whole screen saved to Pictures\Screenshots
            OS.Windows -> processCodes(listOf(KeyEvent.VK_WINDOWS, KeyEvent.VK_PRINTSCREEN))
            OS.Linux -> processCodes(listOf(KeyEvent.VK_PRINTSCREEN))
        }
    }

    override suspend fun missionControl() {
        when (hostOs) {
            OS.MacOS -> processCodes(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_UP))
            // Task view
            OS.Windows -> processCodes(listOf(KeyEvent.VK_WINDOWS, KeyEvent.VK_TAB))
            OS.Linux -> processCodes(listOf(KeyEvent.VK_WINDOWS))
        }
    }

    override suspend fun lockScreen() {
        when (hostOs) {
            OS.MacOS -> processCodes(listOf(KeyEvent.VK_CONTROL, KeyEvent.VK_META, KeyEvent.VK_Q))
            OS.Windows -> WindowsUser32.lockScreen()
            OS.Linux -> processCodes(listOf(KeyEvent.VK_WINDOWS, KeyEvent.VK_L))
        }
    }

    /**
     * Negative wheel amounts scroll up, away from the user.
     */
    override suspend fun scrollUp() {
        robot.mouseWheel(-SCROLL_WHEEL_NOTCHES)
    }

    override suspend fun scrollDown() {
        robot.mouseWheel(SCROLL_WHEEL_NOTCHES)
    }

    override suspend fun volumeUp() {
        pressVolumeKey(Win32VK.VK_VOLUME_UP, XF86_AUDIO_RAISE_VOLUME)
    }

    override suspend fun volumeDown() {
        pressVolumeKey(Win32VK.VK_VOLUME_DOWN, XF86_AUDIO_LOWER_VOLUME)
    }

    private suspend fun pressVolumeKey(key: Win32VK, x11KeySym: Long) {
        when (hostOs) {
            OS.Windows -> {
                sendWindowsKey(key.code, keyUp = false)
                delay(config.applicationConfig.keyboardRobotPressedTime)
                sendWindowsKey(key.code, keyUp = true)
            }
            OS.Linux -> pressX11Key(x11KeySym)
            OS.MacOS -> logger.warn { "Volume key ${key.name} is not sent on macOS" }
        }
    }

    /**
     * Presses and releases the key of [keySym] on the X display the app runs on.
     */
    private suspend fun pressX11Key(keySym: Long) {
        val display = X11.INSTANCE.XOpenDisplay(null) ?: run {
            logger.warn { "No X display to send key ${"%x".format(keySym)} to" }
            return
        }
        try {
            val keyCode = X11.INSTANCE.XKeysymToKeycode(display, X11.KeySym(keySym)).toInt() and 0xff
            if (keyCode == 0) {
                logger.warn { "The X keyboard map has no key for ${"%x".format(keySym)}" }
                return
            }
            logger.debug { "Pressing X key code: $keyCode" }
            X11.XTest.INSTANCE.XTestFakeKeyEvent(display, keyCode, true, NativeLong(0))
            X11.INSTANCE.XFlush(display)
            delay(config.applicationConfig.keyboardRobotPressedTime)
            X11.XTest.INSTANCE.XTestFakeKeyEvent(display, keyCode, false, NativeLong(0))
            X11.INSTANCE.XFlush(display)
        } finally {
            X11.INSTANCE.XCloseDisplay(display)
        }
    }

    private fun sendWindowsKey(virtualKey: Int, keyUp: Boolean) {
        val input = WinUser.INPUT()
        input.type = WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD.toLong())
        input.input.setType("ki")
        input.input.ki.wVk = WinDef.WORD(virtualKey.toLong())
        input.input.ki.dwFlags = WinDef.DWORD(if (keyUp) WinUser.KEYBDINPUT.KEYEVENTF_KEYUP.toLong() else 0L)
        WindowsUser32.user32.SendInput(WinDef.DWORD(1), arrayOf(input), input.size())
    }

    private fun keyCodeOf(name: String): Int? {
        val upperName = name.trim().uppercase().removePrefix("ARROW")
        val awtName = KEY_NAME_ALIASES[upperName] ?: upperName
        return runCatching { KeyEvent::class.java.getField("VK_$awtName").getInt(null) }
            .getOrNull()
            ?.takeIf { it != KeyEvent.VK_UNDEFINED }
    }

    companion object {
        const val SCROLL_WHEEL_NOTCHES = 5

        // X keysyms of the volume keys (XF86keysym.h)
        private const val XF86_AUDIO_LOWER_VOLUME = 0x1008FF11L
        private const val XF86_AUDIO_RAISE_VOLUME = 0x1008FF13L

        private val KEY_NAME_ALIASES = mapOf(
            "CTRL" to "CONTROL",
            "CMD" to "META",
            "COMMAND" to "META",
            "OPTION" to "ALT",
            "WIN" to "WINDOWS",
            "ESC" to "ESCAPE",
            "RETURN" to "ENTER",
            "DEL" to "DELETE",
        )
    }
}
