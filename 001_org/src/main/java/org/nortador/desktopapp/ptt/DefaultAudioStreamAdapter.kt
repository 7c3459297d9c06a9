/*
 * Singleton that uses every PortAudio-backed default of AudioStreamAdapter unchanged.
 */
package org.nortador.desktopapp.ptt

object DefaultAudioStreamAdapter : AudioStreamAdapter
