package org.nortador.native_audio_controller

/**
 * Mutes or unmutes the system output; see NativeMuteControllerProvider.
 */
interface NativeMuteController {
    fun mute()

    fun unmute()
}
