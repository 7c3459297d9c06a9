/*
 * Click sound effect from rcu_click.wav; its toString returns "RcuClickChime".
 */
package org.nortador.desktopapp.sound.sound_effect

data object RcuClickChime : SoundEffect() {
    override val resourceName: String = "rcu_click.wav"

    override fun toString() = "RcuClickChime"
}
