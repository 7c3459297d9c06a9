package org.nortador.sharedui.fxviews.utils

import com.lordcodes.turtle.shellRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.nortador.sharedui.utils.SystemOs
import org.nortador.sharedui.utils.targetOs

class SystemSoundManager(private val coroutineScope: CoroutineScope) {
    private var latestAlertSoundLevel: Int? = null

    /**
     * Records the starting alert level early so a reset can restore it even if mute never re-reads
     * it.
     */
    init {
        coroutineScope.launch {
            runCatching { latestAlertSoundLevel = getAlertSoundLevel() }
        }
    }

    fun muteAlertSound() {
        if (targetOs == SystemOs.MACOS) {
            runCatching {
                @Suppress("TooGenericExceptionCaught")
                coroutineScope.launch {
                    // Re-reads the level before muting; if reading fails, the earlier saved level
                    // is kept and muting still runs.
                    runCatching { latestAlertSoundLevel = getAlertSoundLevel() }
                    runCatching { setAlertSoundLevel(0) }
                }
            }
        }
    }

    fun resetAlertSound() {
        if (targetOs == SystemOs.MACOS) {
            // Does nothing until a level has been read; a mute set to zero stays in place.
            latestAlertSoundLevel?.let {
                coroutineScope.launch {
                    runCatching { setAlertSoundLevel(it) }
                }
            }
        }
    }

    private suspend fun getAlertSoundLevel(): Int? =
        if (targetOs == SystemOs.MACOS) {
            withContext(Dispatchers.IO) {
                // Output that is not a plain integer yields null, which leaves no level to
                // restore.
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
        private const val COMMAND_ARGUMENT = "-e"
        private const val GET_ALERT_SOUND_COMMAND = "alert volume of(get volume settings)"
        /**
         * The level is appended directly, e.g. 0 gives "set volume alert volume 0".
         */
        private const val SET_ALERT_SOUND_COMMAND = "set volume alert volume "
    }
}
