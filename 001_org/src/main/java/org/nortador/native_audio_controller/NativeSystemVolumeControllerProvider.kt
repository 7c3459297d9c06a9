package org.nortador.native_audio_controller

import kotlin.math.roundToInt
import mu.KotlinLogging

/**
 * The volume controller of the machine the app runs on: the VOLUME controls of its output ports
 * (speaker, headphone, line out), as Java Sound exposes them (ALSA on Linux, the Windows mixer).
 */
object NativeSystemVolumeControllerProvider {
    val nativeVolumeController: NativeVolumeController by lazy { PortVolumeController() }
}

/**
 * Reads the first output volume and sets them all. With no output volume, reading gives 0 and
 * setting does nothing.
 */
internal class PortVolumeController : NativeVolumeController {
    private val logger = KotlinLogging.logger { }

    /**
     * The value is normalised to 0..1 within the control's own range. For example, value 0 on a
     * range of -10..10 reads as 0.5.
     */
    override var systemVolume: Float
        get() = outputPorts { ports ->
            ports.firstNotNullOfOrNull { it.volumeControls().firstOrNull() }
                ?.let { (it.value - it.minimum) / (it.maximum - it.minimum) }
                ?.coerceIn(0f, 1f)
                ?: 0f
        }
        set(value) {
            // Out-of-range input is clamped, so 1.5 sets full volume and -1 sets the minimum.
            val volume = value.coerceIn(0f, 1f)
            // Every output volume is set to the same share of its own range, even when the ranges
            // differ.
            outputPorts { ports ->
                ports.flatMap { it.volumeControls() }.forEach { control ->
                    control.value = control.minimum + volume * (control.maximum - control.minimum)
                }
            }
            logger.debug { "System volume set to ${(volume * 100).roundToInt()}%" }
        }
}
