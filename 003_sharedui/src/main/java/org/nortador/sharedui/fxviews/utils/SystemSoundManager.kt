/*
 * Mutes and restores the macOS alert volume by running osascript, and changes nothing on other
 * systems. Each mute or reset launches a coroutine that first joins the job launched before it, so
 * volume reads and writes run in call order. The level is first read at construction. It is saved
 * again before each mute unless the volume is already muted, so muting twice does not save 0.
 */
package org.nortador.sharedui.fxviews.utils

import com.lordcodes.turtle.shellRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.targetOs

class SystemSoundManager(private val coroutineScope: CoroutineScope) {
    /**
     * This is the level that reset restores. It stays null until a read returns numeric output,
     * and while it is null, reset leaves the volume unchanged.
     */
    private var latestAlertSoundLevel: Int? = null
    private var isMuted = false
    private var lastJob: Job? = null

    init {
        lastJob = coroutineScope.launch {
            runCatching { latestAlertSoundLevel = getAlertSoundLevel() }
        }
    }

    fun muteAlertSound() {
        if (targetOs == SystemOs.MACOS) {
            val previousJob = lastJob
            runCatching {
                @Suppress("TooGenericExceptionCaught")
                lastJob = coroutineScope.launch {
                    previousJob?.join()
                    // Re-reads the level before muting unless already muted; if reading fails, the
                    // earlier saved level is kept and muting still runs.
                    if (!isMuted) runCatching { latestAlertSoundLevel = getAlertSoundLevel() }
                    runCatching { setAlertSoundLevel(0) }
                    // The state is marked muted even when setting the level failed.
                    isMuted = true
                }
            }
        }
    }

    fun resetAlertSound() {
        if (targetOs == SystemOs.MACOS) {
            val previousJob = lastJob
            lastJob = coroutineScope.launch {
                previousJob?.join()
                latestAlertSoundLevel?.let {
                    runCatching { setAlertSoundLevel(it) }
                }
                isMuted = false
            }
        }
    }

    private suspend fun getAlertSoundLevel(): Int? =
        if (targetOs == SystemOs.MACOS) {
            withContext(Dispatchers.IO) {
                // Output that is not a plain integer becomes null, and the caller then stores null
                // over any level saved before.
                shellRun(COMMAND, listOf(COMMAND_ARGUMENT, GET_ALERT_SOUND_COMMAND)).toIntOrNull()
            }
        } else {
            null
        }

    private suspend fun setAlertSoundLevel(soundLevel: Int) {
        if (targetOs == SystemOs.MACOS) {
            withContext(Dispatchers.IO) {
                shellRun(COMMAND, listOf(COMMAND_ARGUMENT, SET_ALERT_SOUND_COMMAND + soundLevel)).toIntOrNull()
            }
        }
    }

    companion object {
        private const val COMMAND = "osascript"
        /**
         * Each script is passed to osascript as the single argument after -e.
         */
        private const val COMMAND_ARGUMENT = "-e"
        private const val GET_ALERT_SOUND_COMMAND = "alert volume of(get volume settings)"
        private const val SET_ALERT_SOUND_COMMAND = "set volume alert volume "
    }
}
