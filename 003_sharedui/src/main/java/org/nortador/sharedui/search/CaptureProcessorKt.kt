/*
 * Bit helpers for packed ARGB ints: one flips only the alpha byte, the other flips all four
 * channels.
 */
package org.nortador.sharedui.search

fun Int.invertAlpha() = (this and 0x00FFFFFF) or (0xFF000000 - (this and 0xFF000000.toInt())).toInt()

fun Int.invertColor() = (0x000000FF - (this and 0x000000FF)) or
        (0x0000FF00 - (this and 0x0000FF00)) or
        (0x00FF0000 - (this and 0x00FF0000)) or
        ((0xFF000000 - (this and 0xFF000000.toInt())).toInt())
