/*
 * Implements PlayChimeUseCase on top of a single play method, mapping error, menu and
 * listening-start requests to their chimes. No use-case method plays RcuClickChime.
 */
package org.nortador.desktopapp.sound.sound_effect

import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase

interface SoundEffectPlayer : PlayChimeUseCase {
    fun play(soundEffect: SoundEffect)

    override suspend fun playErrorChime() {
        play(ErrorChime)
    }

    override suspend fun playMenuChime() {
        play(MenuChime)
    }

    override suspend fun playListeningStartChime() {
        play(StartChime)
    }
}
