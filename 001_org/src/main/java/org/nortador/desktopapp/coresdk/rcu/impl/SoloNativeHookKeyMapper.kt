/*
 * Translates native key-hook codes into remote key codes by tracking which of a fixed set of
 * native keys are held and looking up that exact held set. map records a press before resolving it
 * and clears a release only after resolving it, so both the Down and the Up of the last key in a
 * chord see the whole chord. Keys outside the tracked set resolve to UNDEFINED and leave the held
 * state unchanged.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper

class SoloNativeHookKeyMapper: KeyStrokeToKeyCodeMapper {

    // Native key codes: the modifiers 29, 42 and 56 are held together with one of the remote's keys
    private val strokeToPressedState = mutableMapOf(
        29 to false,
        42 to false,
        56 to false,
        32 to false,
        43 to false,
        53 to false,
        40 to false,
        26 to false,
        27 to false,
        34 to false,
        49 to false,
        16 to false,
        19 to false,
        20 to false,
        47 to false,
        17 to false,
        45 to false,
        21 to false,
        44 to false
    )

    /**
     * Each entry is the three modifiers plus exactly one key. Lookup uses set equality, so an
     * extra held key or a missing modifier gives UNDEFINED. Some keys share a result: 43, 53 and
     * 40 all give MIC, and 21 and 44 give CHAT.
     */
    private val strokeSetsToKeyCodes = mapOf(
        setOf(
            29,
            42,
            56,
            32
        ) to KeyCode.OVERLAY,
        setOf(
            29,
            42,
            56,
            43
        ) to KeyCode.MIC,
        setOf(
            29,
            42,
            56,
            53
        ) to KeyCode.MIC,
        setOf(
            29,
            42,
            56,
            40
        ) to KeyCode.MIC,
        setOf(
            29,
            42,
            56,
            26
        ) to KeyCode.LEFT,
        setOf(
            29,
            42,
            56,
            27
        ) to KeyCode.RIGHT,
        setOf(
            29,
            42,
            56,
            49
        ) to KeyCode.SHORTCUT_1,
        setOf(
            29,
            42,
            56,
            34
        ) to KeyCode.SHORTCUT_2,
        setOf(
            29,
            42,
            56,
            20
        ) to KeyCode.SHORTCUT_3,
        setOf(
            29,
            42,
            56,
            16
        ) to KeyCode.SHORTCUT_4,
        setOf(
            29,
            42,
            56,
            19
        ) to KeyCode.BACK,
        setOf(
            29,
            42,
            56,
            47
        ) to KeyCode.THUMBS_UP,
        setOf(
            29,
            42,
            56,
            17
        ) to KeyCode.THUMBS_DOWN,
        setOf(
            29,
            42,
            56,
            45
        ) to KeyCode.MISSION_CONTROL,
        setOf(
            29,
            42,
            56,
            21
        ) to KeyCode.CHAT,
        setOf(
            29,
            42,
            56,
            44
        ) to KeyCode.CHAT
    )

    /**
     * Example: Down 29, Down 42 and Down 56 each give UNDEFINED because the held set is partial.
     * Down 32 then gives OVERLAY, and Up 32 also gives OVERLAY because 32 is still marked held
     * during the lookup. A later Up 56 gives UNDEFINED because 32 has already been cleared.
     */
    override fun map(keystroke: Int, keyEventAction: KeyEventAction): KeyEvent {
        return if (strokeToPressedState.containsKey(keystroke)) {
            when (keyEventAction) {
                KeyEventAction.Down -> {
                    strokeToPressedState[keystroke] = true
                    getEvent(keystroke, keyEventAction)
                }
                KeyEventAction.Up -> {
                    getEvent(keystroke, keyEventAction).apply {
                        // apply runs after getEvent has built the event, so the release is
                        // reported with the chord still held.
                        strokeToPressedState[keystroke] = false
                    }
                }
            }
        } else {
            KeyEvent(
                keyAction = keyEventAction,
                keyCode = KeyCode.UNDEFINED
            )
        }
    }

    private fun getEvent(keystroke: Int, keyEventAction: KeyEventAction): KeyEvent {
        // A key not marked held, such as an Up with no earlier Down, resolves to UNDEFINED without
        // consulting the chord table.
        return if (strokeToPressedState[keystroke] == true) {
            // The keys of the filtered map form a Set, which is what the set-keyed table is looked
            // up by.
            val pressedButtons = strokeToPressedState.filterValues { it }.keys
            KeyEvent(
                keyAction = keyEventAction,
                keyCode = strokeSetsToKeyCodes.getOrDefault(
                    pressedButtons,
                    KeyCode.UNDEFINED
                ),
            )
        } else {
            KeyEvent(
                keyAction = keyEventAction,
                keyCode = KeyCode.UNDEFINED
            )
        }
    }
}
