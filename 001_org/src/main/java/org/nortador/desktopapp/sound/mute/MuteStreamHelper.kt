/*
 * Adapts the suspend calls of MuteStreamController onto a NativeMuteController, passing mute and
 * unMute straight through to its blocking mute and unmute.
 */
package org.nortador.desktopapp.sound.mute

import org.nortador.desktopapp.sound.MuteStreamController
import org.nortador.native_audio_controller.NativeMuteController

class MuteStreamHelper(private val nativeMuteController: NativeMuteController) : MuteStreamController {
    override suspend fun mute() {
        nativeMuteController.mute()
    }

    override suspend fun unMute() {
        nativeMuteController.unmute()
    }
}
