package org.nortador.soundrecorder.permissions.mac

/**
 * The private constructor keeps the set of media types limited to the objects declared here.
 */
public sealed class PermissionType private constructor(
    public val name: String
) {
    // "soun" is the AVFoundation media type for audio
    public data object Microphone : PermissionType("soun")
}
