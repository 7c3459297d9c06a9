/*
 * Names the two mute commands as singleton objects of a closed hierarchy.
 */
package org.nortador.desktopapp.sound

sealed class MuteAction {
    object Mute : MuteAction()
    object UnMute : MuteAction()
}
