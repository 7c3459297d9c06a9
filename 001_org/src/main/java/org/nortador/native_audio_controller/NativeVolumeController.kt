package org.nortador.native_audio_controller

/**
 * The system's output volume, from 0 (silent) to 1 (loudest).
 */
interface NativeVolumeController {
    /**
     * 0 is silent and 1 is loudest; PortVolumeController clamps anything outside that range.
     */
    var systemVolume: Float
}

/**
 * True when the system offers an output volume to read and set; false where no mixer exposes one.
 */
val NativeVolumeController.isVolumeControllerAvailable: Boolean
    get() = outputPorts { ports -> ports.any { it.volumeControls().isNotEmpty() } }

/**
 * True when every output that has a volume control belongs to a display (HDMI or DisplayPort),
 * whose volume the display itself may decide.
 */
val NativeVolumeController.isSoundOutputThroughExternalDisplay: Boolean
    get() = outputPorts { ports ->
        val withVolume = ports.filter { it.volumeControls().isNotEmpty() }
        // With no port that has a volume, the answer is false; all() on an empty list would give
        // true.
        withVolume.isNotEmpty() && withVolume.all { it.isDisplay }
    }
