/*
 * Mutes or unmutes every speaker port exposed by the Java Sound API that offers a mute control.
 * Each call enumerates the mixers again, opens their speaker ports and sets the boolean mute
 * control on each one. No state is kept between calls, and initialize and unInitialize do nothing.
 */
package org.nortador.desktopapp.sound.mute.platform

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Port

import org.nortador.desktopapp.sound.MuteAction
import org.nortador.native_audio_controller.NativeMuteController

class JVMMuteController : NativeMuteController {

    fun initialize() = true

    fun unInitialize() {}

    override fun mute() {
        applyAction(getMuteControl(), MuteAction.Mute)
    }

    override fun unmute() {
        applyAction(getMuteControl(), MuteAction.UnMute)
    }

    /**
     * Each port is opened before the support check because a line usually reports its controls
     * only while it is open.
     */
    private fun getMuteControl(): List<Port> {
        return AudioSystem.getMixerInfo()
            .map { AudioSystem.getMixer(it) }
            .filter { it.isLineSupported(Port.Info.SPEAKER) }
            .map { it.getLine(Port.Info.SPEAKER) as Port }
            .onEach { it.open() }
            .filter {
                it.isControlSupported(BooleanControl.Type.MUTE)
            }
    }

    private fun applyAction(ports: List<Port>, muteAction: MuteAction): List<Port> {
        ports.forEach {
            it.getControl(BooleanControl.Type.MUTE).apply {
                this as BooleanControl
                // Sets true to mute and false to unmute. The cast assumes that a MUTE control is a
                // BooleanControl.
                this.value = muteAction == MuteAction.Mute
            }
        }

        return ports
    }
}
