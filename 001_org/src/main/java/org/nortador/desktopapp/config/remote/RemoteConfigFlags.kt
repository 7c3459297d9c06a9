/*
 * Holds the remotely delivered feature switches, one Boolean per feature, as used by RemoteConfig.
 */
package org.nortador.desktopapp.config.remote

data class RemoteConfigFlags(
    val enableFirmwareUpdate: Boolean,
    val enableAnnotations: Boolean,
    val enableTranscriptionMode: Boolean,
    val enableInputTranscriptionMode: Boolean,
    val enableRcuAudioFiltering: Boolean,
    val enableSpotlight: Boolean,
    val enableDice: Boolean,
)
