/*
 * Volume state exposed as flows, plus a suspending setter.
 */
package org.nortador.desktopapp.sound

import kotlinx.coroutines.flow.StateFlow

interface VolumeStreamController {
    val isVolumeControllerAvailable: StateFlow<Boolean>

    val isSoundOutputThroughExternalDisplay: StateFlow<Boolean>

    val volumeStream: StateFlow<Volume>

    suspend fun setVolume(volume: Volume)
}

/**
 * Clamps before wrapping, so 1.5f.volume() yields Volume(1f) instead of failing.
 */
fun Float.volume() = Volume(this.coerceIn(0f, 1f))
