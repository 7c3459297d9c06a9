/*
 * Error sound effect backed by error_chime.wav; its toString returns "ErrorChime".
 */
package org.nortador.desktopapp.sound.sound_effect

data object ErrorChime : SoundEffect() {
    override val resourceName: String = "error_chime.wav"

    override fun toString() = "ErrorChime"
}
