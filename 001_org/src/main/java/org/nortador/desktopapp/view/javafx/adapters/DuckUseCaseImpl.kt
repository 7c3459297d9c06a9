package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.nortador.desktopapp.sound.VolumeStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase

/**
 * Lowers the system volume while the microphone listens, so other sound does not drown the voice
 * request, and puts it back once listening stops.
 */
class DuckUseCaseImpl(
    private val volumeStreamController: VolumeStreamController,
    private val observeListeningUseCase: ObserveListeningUseCase,
    private val scope: CoroutineScope,
) : DuckUseCase {

    companion object {
        /**
         * Share of the current volume kept while ducked.
         */
        const val DUCKED_VOLUME_SHARE = 0.3f
    }

    /**
     * Returns once the volume is lowered; without a volume controller nothing is changed.
     */
    override suspend fun duck() {
        if (!volumeStreamController.isVolumeControllerAvailable.value) return
        // Saved before lowering, so the exact earlier level comes back rather than a value scaled
        // up again.
        val volume = volumeStreamController.volumeStream.value
        // Keeps 30 percent of the level, so a value of 50 becomes 15.
        volumeStreamController.setVolume((volume.value * DUCKED_VOLUME_SHARE).volume())
        // Launched so that duck() returns without waiting for listening to end.
        scope.launch {
            observeListeningUseCase.isListening.first { !it }
            volumeStreamController.setVolume(volume)
        }
    }
}
