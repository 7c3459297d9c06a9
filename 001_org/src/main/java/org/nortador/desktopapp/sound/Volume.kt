/*
 * Holds a volume level; values outside 0f..1f throw IllegalStateException.
 */
package org.nortador.desktopapp.sound

@JvmInline
value class Volume(
    val value: Float,
) {
    init {
        check(value in 0f..1f) {
            "Invalid volume index: $value, must be between 0f and 1f"
        }
    }
}
