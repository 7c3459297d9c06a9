/*
 * Menu sound effect from menu_chime.wav. As a plain object, its toString returns the file name.
 */
package org.nortador.desktopapp.sound.sound_effect

object MenuChime : SoundEffect() {
    override val resourceName: String = "menu_chime.wav"
}
