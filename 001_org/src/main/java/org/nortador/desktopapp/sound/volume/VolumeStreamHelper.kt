/*
 * Mirrors the system volume, controller availability and external-display output as StateFlows by
 * polling the native controller every 300 ms on an IO scope. Availability drives the other two
 * polls through flatMapLatest, so each change cancels the running poll and starts a new one.
 * setVolume writes straight to the native controller.
 */
package org.nortador.desktopapp.sound.volume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.stateIn

import mu.KotlinLogging

import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.sound.Volume
import org.nortador.desktopapp.sound.VolumeStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.native_audio_controller.isSoundOutputThroughExternalDisplay
import org.nortador.native_audio_controller.isVolumeControllerAvailable

class VolumeStreamHelper(
    private val nativeVolumeController: NativeVolumeController,
) : VolumeStreamController {
    private val logger = KotlinLogging.logger { }
    /**
     * Declared before the flows because property initializers run in order and stateIn needs the
     * scope to exist.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Seeded synchronously so volumeStream holds a real value before the first poll.
     */
    private val _volumeStream = MutableStateFlow(nativeVolumeController.systemVolume.volume())

    // Polls the native controller; failures are ignored and retried after the delay
    private val _isVolumeControllerAvailable = flow {
        while (true) {
            runCatching { emit(nativeVolumeController.isVolumeControllerAvailable) }
            delay(SYSTEM_VOLUME_REFRESH_DELAY)
        }
    }.distinctUntilChanged()
    override val isVolumeControllerAvailable = _isVolumeControllerAvailable.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = nativeVolumeController.isVolumeControllerAvailable
    )

    private val _isSoundOutputThroughExternalDisplay = isVolumeControllerAvailable.flatMapLatest { isAvailable ->
        flow {
            while (true) {
                // While unavailable the inner flow ends at once, so the StateFlow keeps its last
                // value until availability turns true.
                if (!isAvailable) return@flow
                runCatching { emit(nativeVolumeController.isSoundOutputThroughExternalDisplay) }
                delay(SYSTEM_VOLUME_REFRESH_DELAY)
            }
        }
    }.distinctUntilChanged()
    override val isSoundOutputThroughExternalDisplay = _isSoundOutputThroughExternalDisplay.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = nativeVolumeController.isSoundOutputThroughExternalDisplay
    )

    /**
     * Emits nothing and only writes _volumeStream. Because runCatching wraps the whole loop, one
     * failed read logs, counts a metric and stops polling until availability changes and
     * flatMapLatest starts a new inner flow.
     */
    private val volumeFlow = isVolumeControllerAvailable.flatMapLatest { isAvailable ->
        flow<Unit> {
            runCatching {
                while (true) {
                    if (!isAvailable) return@runCatching
                    val currentVolume = nativeVolumeController.systemVolume
                    _volumeStream.value = currentVolume.volume()
                    delay(SYSTEM_VOLUME_REFRESH_DELAY)
                }
            }.onFailure { throwable ->
                logger.error("Error getting native volume", throwable)
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_NATIVE_VOLUME)
            }
        }
    }

    override val volumeStream: StateFlow<Volume> = _volumeStream.asStateFlow()

    init {
        isVolumeControllerAvailable.launchIn(scope)
        isSoundOutputThroughExternalDisplay.launchIn(scope)
        // volumeFlow is cold with no other collector, so this launch starts volume polling.
        volumeFlow.launchIn(scope)
    }

    override suspend fun setVolume(volume: Volume) {
        // volumeStream shows the new level on the next poll, within about 300 ms while available.
        nativeVolumeController.systemVolume = volume.value
    }

    companion object {
        /**
         * Milliseconds, as delay takes them.
         */
        const val SYSTEM_VOLUME_REFRESH_DELAY = 300L
    }
}
