/*
 * Listening-start sound effect from start_chime.wav; its toString returns "StartChime" rather than
 * the file name.
 */
package org.nortador.desktopapp.sound.sound_effect

data object StartChime : SoundEffect() {
    override val resourceName: String = "start_chime.wav"

    override fun toString() = "StartChime"
}
