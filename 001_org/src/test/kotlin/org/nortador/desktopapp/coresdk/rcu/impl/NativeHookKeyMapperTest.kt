package org.nortador.desktopapp.coresdk.rcu.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import org.nortador.agent.KeyEventAction.Down
import org.nortador.agent.KeyEventAction.Up
import org.nortador.desktopapp.coresdk.rcu.KeyCode

/**
 * The keyboard hook's mappers (J19): Solo remotes send Ctrl+Shift+Alt with a key, Nemo remotes
 * single keys whose press alone counts.
 */
class NativeHookKeyMapperTest {

    @Test
    fun `Solo maps a key held with Ctrl, Shift and Alt to its button on press and release, anything else to UNDEFINED`() {
        val mapper = SoloNativeHookKeyMapper()
        // The three modifier codes map to nothing on their own. They stay held for the presses
        // that follow.
        listOf(29, 42, 56).forEach { assertEquals(KeyCode.UNDEFINED, mapper.map(it, Down).keyCode) }
        assertEquals(KeyCode.LEFT, mapper.map(26, Down).keyCode)
        assertEquals(KeyCode.LEFT, mapper.map(26, Up).keyCode)
        assertEquals(KeyCode.SHORTCUT_1, mapper.map(49, Down).keyCode)
        // a second key held at the same time
        assertEquals(KeyCode.UNDEFINED, mapper.map(19, Down).keyCode)
        mapper.map(49, Up)
        assertEquals(KeyCode.BACK, mapper.map(19, Up).keyCode)
        // a key the remote does not use, and a release never pressed
        assertEquals(KeyCode.UNDEFINED, mapper.map(30, Down).keyCode)
        // A release with no matching press maps to UNDEFINED.
        assertEquals(KeyCode.UNDEFINED, mapper.map(32, Up).keyCode)

        // With one of the three modifiers released, a key press no longer maps to a button.
        mapper.map(56, Up)
        assertEquals(KeyCode.UNDEFINED, mapper.map(32, Down).keyCode)
    }

    @Test
    fun `Nemo maps the pad keys on press only`() {
        val mapper = NemoNativeHookKeyMapper()
        assertEquals(
            listOf(KeyCode.SELECT, KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.BACK, KeyCode.UNDEFINED),
            listOf(91, 99, 102, 100, 101, 66, 50).map { mapper.map(it, Down).keyCode },
        )
        // Nemo ignores releases, even of keys it maps on press.
        assertEquals(KeyCode.UNDEFINED, mapper.map(99, Up).keyCode)
    }
}
