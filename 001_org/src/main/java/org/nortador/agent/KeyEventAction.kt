/*
 * Two values giving the direction of a key event.
 */
package org.nortador.agent

enum class KeyEventAction{
    Up,
    Down
}
