/*
 * Fixed-message IllegalStateException for capture attempted without microphone permission.
 */
package org.nortador.desktopapp.ptt

class MicrophoneUseNotPermittedException : IllegalStateException("Microphone use not permitted")
