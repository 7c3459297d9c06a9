package org.nortador.native_audio_controller

/**
 * The mute controller of the machine the app runs on: the MUTE controls of its output ports, as
 * Java Sound exposes them. Where no port has one, mute and unmute do nothing.
 */
object NativeMuteControllerProvider {
    /**
     * Created on first use and shared for the rest of the process.
     */
    val nativeMuteController: NativeMuteController by lazy { PortMuteController() }
}

internal class PortMuteController : NativeMuteController {
    override fun mute() = setMuted(true)

    override fun unmute() = setMuted(false)

    private fun setMuted(muted: Boolean) {
        // The ports are opened for this call and closed after it, so none stays open between
        // calls.
        outputPorts { ports ->
            ports.flatMap { it.muteControls() }.forEach { it.value = muted }
        }
    }
}
