/*
 * Suspending keyboard actions: key combinations given either as strings or as integer codes, plus
 * named actions for screenshots, mission control, locking, scrolling and volume.
 */
package org.nortador.desktopapp.service

interface KeyboardService {
    suspend fun processStrings(keycombo: Collection<String>)

    suspend fun processCodes(keycombo: Collection<Int>)

    suspend fun takeScreenshot()

    suspend fun missionControl()

    suspend fun lockScreen()

    suspend fun scrollUp()

    suspend fun scrollDown()

    suspend fun volumeUp()

    suspend fun volumeDown()
}
