package org.nortador.desktopapp.sound

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper

/**
 * Volume controller, able to control both volume index and mute of a stream.
 */
class AudioStreamController(
    private val volumeStreamHelper: VolumeStreamHelper,
    private val muteStreamHelper: MuteStreamHelper
) : MuteStreamController,
    VolumeStreamController {

    /**
     * Mute stream
     */
    override suspend fun mute(): Unit = muteStreamHelper.mute()

    /**
     * Unmute stream
     */
    override suspend fun unMute(): Unit = muteStreamHelper.unMute()

    /**
     * Returns if the volume controller is available or not
     */
    override val isVolumeControllerAvailable: StateFlow<Boolean>
        get() = volumeStreamHelper.isVolumeControllerAvailable

    /**
     * Returns [StateFlow] telling if sound is output through an external display
     */
    override val isSoundOutputThroughExternalDisplay: StateFlow<Boolean>
        get() = volumeStreamHelper.isSoundOutputThroughExternalDisplay

    /**
     * Returns [StateFlow] of stream to notify changes of volume
     */
    override val volumeStream: StateFlow<Volume>
        get() = volumeStreamHelper.volumeStream

    /**
     * Update the current sound volume index
     */
    override suspend fun setVolume(volume: Volume): Unit = volumeStreamHelper.setVolume(volume)

    /**
     * Check if volume index is at max or not
     */
    fun volumeIsAtMax(): Boolean = volumeStreamHelper.volumeStream.value == MAX_VOLUME

    /**
     * volumeIsAtMax compares Floats exactly, so 0.999f does not count as max.
     */
    companion object {
        /**
         * Represent the value of Volume index at max
         */
        val MAX_VOLUME: Volume = 1f.volume()
    }
}
