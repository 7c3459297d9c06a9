/*
 * Contract for silencing and restoring a stream through suspending calls.
 */
package org.nortador.desktopapp.sound

interface MuteStreamController {
    suspend fun mute()

    suspend fun unMute()
}
