/*
 * Translates raw hook key codes into SDK key events. Only presses found in the fixed table get a
 * real KeyCode: keystroke 99 Down gives UP, while 99 Up or an unlisted code such as 65 Down gives
 * UNDEFINED.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper

internal class NemoNativeHookKeyMapper : KeyStrokeToKeyCodeMapper {
    private val strokeToKeyCodeMap = mapOf(
        91 to KeyCode.SELECT,
        99 to KeyCode.UP,
        102 to KeyCode.DOWN,
        100 to KeyCode.LEFT,
        101 to KeyCode.RIGHT,
        66 to KeyCode.BACK,
    )

    override fun map(keystroke: Int, keyEventAction: KeyEventAction): KeyEvent {
        // The only SDK value we ever map a key up is "undefined", no need to calculate that
        val mapped = when (keyEventAction) {
            // Codes missing from the table fall back to UNDEFINED instead of null, so callers
            // always get a KeyEvent.
            KeyEventAction.Down -> strokeToKeyCodeMap.getOrDefault(
                keystroke,
                KeyCode.UNDEFINED
            )

            KeyEventAction.Up -> KeyCode.UNDEFINED
        }

        return KeyEvent(keyAction = keyEventAction, keyCode = mapped)
    }
}
