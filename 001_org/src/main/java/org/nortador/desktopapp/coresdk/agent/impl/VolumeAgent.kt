/*
 * Applies volume and mute requests to an audio stream controller and plays a sound to confirm or
 * refuse each one. handleIntent first checks that the controller is available, then decodes the
 * intent's JSON params into SetVolumeParams or MuteParams. Adjust requests are routed by
 * volume_control to the set, up or down handler; these turn percent or cardinal into a 0–1
 * fraction and call setVolumePercent or adjustVolumePercent. On macOS, remote key presses use the
 * same adjust path; on other systems they go to keyboardService. A click chime follows a change,
 * and an error chime follows a refusal.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import mu.KotlinLogging

import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.KeyEventContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.volume
import org.nortador.desktopapp.sound.sound_effect.ErrorChime
import org.nortador.desktopapp.sound.sound_effect.RcuClickChime
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.sharedui.res.Strings

class VolumeAgent(
    private val audioStreamController: AudioStreamController,
    private val soundEffectPlayer: SoundEffectPlayer,
    private val keyboardService: KeyboardService,
    private val os: OS,
) : DesktopAppAgent {
    private val log = KotlinLogging.logger { }

    override val agentName = "volume"
    override var agentVersion = "1.0.0"

    companion object {
        // Volume step as a fraction of the full range
        const val VOLUME_CHANGE_STEP = 0.1f

        /**
         * These strings are matched in two places: ADJUST_VOLUME and MUTE against the intent name,
         * and the lowercase values against fields inside the params. MUTE lowercased ("mute") is
         * also a valid mute_direction.
         */
        object Intents {
            const val ADJUST_VOLUME = "ADJUST_VOLUME"
            const val MUTE = "MUTE"

            const val UN_MUTE = "unmute"
            const val UP_VOLUME = "up"
            const val DOWN_VOLUME = "down"
            const val SET_VOLUME = "set"
            const val TO = "to"
            const val BY = "by"
        }
    }

    /**
     * Declares VOL_MINUS and VOL_PLUS as this agent's short-press keys; handleKeyEvent only logs a
     * warning for any other key code.
     */
    override val managedShortPressKeyCodes = setOf(
        KeyCode.VOL_MINUS,
        KeyCode.VOL_PLUS
    )

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            Intents.ADJUST_VOLUME -> {
                log.debug { "Adjusting volume" }
                // Both intents are refused before their params are read when no volume controller
                // is available. macOS with sound going out through an external display gets its
                // own blocked message.
                if (!audioStreamController.isVolumeControllerAvailable.value) {
                    if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay.value) {
                        log.debug { "Cannot adjust on mac with output via secondary display" }
                        intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
                    } else {
                        intentContext.renderBlocked()
                    }
                    return
                }
                // The `!!` throws if the intent has no params. Decoding throws if the JSON does
                // not fit the params class.
                val params = intent.params!!
                val volumeParams = Json.decodeFromJsonElement<SetVolumeParams>(params)
                handleAdjustVolumeIntent(volumeParams, intent, intentContext)
            }
            Intents.MUTE -> {
                if (!audioStreamController.isVolumeControllerAvailable.value) {
                    if (os.isMacOS() && audioStreamController.isSoundOutputThroughExternalDisplay.value) {
                        intentContext.renderBlocked(Strings.VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC)
                    } else {
                        intentContext.renderBlocked()
                    }
                    return
                }
                val params = intent.params!!
                val muteParams = Json.decodeFromJsonElement<MuteParams>(params)
                handleMuteIntent(muteParams)
                // The click plays after any decoded mute request, even one whose mute_direction
                // matched neither branch.
                cue()
                log.debug("Updated volume level is ${audioStreamController.volumeStream.value.value}")
            }
            else -> super.handleIntent(intent, intentContext)
        }
    }

    /**
     * percent takes priority over cardinal. cardinal counts tenths, so cardinal 7 becomes percent
     * 70 and then level 0.7.
     */
    @Serializable
    data class SetVolumeParams(
        val volume_control: String? = null,
        val operator: String? = null,
        val cardinal: Int? = null,
        val percent: Int? = null,
    )

    /**
     * Only the Down action acts, so a press changes the volume once. On macOS the change goes
     * through the controller by one step and plays a click; elsewhere it is passed to
     * keyboardService with no cue.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            KeyCode.VOL_PLUS -> {
                if (event.keyAction == KeyEventAction.Down) {
                    if (!os.isMacOS()) {
                        keyboardService.volumeUp()
                    } else {
                        adjustVolumePercent(VOLUME_CHANGE_STEP)
                        cue()
                    }
                }
            }
            KeyCode.VOL_MINUS -> {
                if (event.keyAction == KeyEventAction.Down) {
                    if (os.isMacOS()) {
                        adjustVolumePercent(-VOLUME_CHANGE_STEP)
                        cue()
                    } else {
                        keyboardService.volumeDown()
                    }
                }
            }
            else -> log.warn { "Received unexpected key event: ${event.keyCode}" }
        }
    }

    /**
     * A mute_direction other than "mute" or "unmute" is ignored without any log or chime.
     */
    private suspend fun handleMuteIntent(params: MuteParams) {
        log.debug { "Handling mute volume: $params" }
        when (params.mute_direction) {
            Intents.MUTE.lowercase() -> audioStreamController.mute()
            Intents.UN_MUTE -> audioStreamController.unMute()
        }
    }

    private suspend fun handleAdjustVolumeIntent(
        params: SetVolumeParams,
        intent: Intent,
        intentContext: IntentContext
    ) {
        log.debug { "Handling adjust volume intent: $params" }
        // An unknown volume_control gives false, so nothing changes and no cue plays.
        val volumeAdjusted = when (params.volume_control) {
            null, "", Intents.TO, Intents.SET_VOLUME -> {
                handleSetVolume(intent, intentContext, params)
            }
            Intents.UP_VOLUME -> {
                handleUpVolume(intent, intentContext, params)
            }
            Intents.DOWN_VOLUME -> {
                handleDownVolume(intent, intentContext, params)
            }
            else -> false
        }
        // Handlers return true when they did not refuse the request, and that is what triggers the
        // click.
        if (volumeAdjusted) {
            cue()
            log.debug("Updated volume level is ${audioStreamController.volumeStream.value.value}")
        }
    }

    private suspend fun handleSetVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams
    ): Boolean {
        val level = getLevelFromParams(params)
        // With no percent and no cardinal, the method still returns true, so the caller plays the
        // click even though the volume did not change.
        if (level == null) {
            log.debug { "Avoid handling set volume. No level provided" }
            return true
        }
        log.debug { "Handling set volume. Final value $level%" }
        // Refusal happens only when the volume is already at max and exactly 1.0 is asked for
        // (percent 100 or cardinal 10). Lower targets pass through.
        if (audioStreamController.volumeIsAtMax() && level == 1f) {
            log.debug { "Will not adjust up volume it is already at max" }
            playChime()
            return false
        }
        // No range check is made here, so percent 150 reaches setVolumePercent as 1.5. Other
        // operators go to the base handler, yet the method still returns true.
        when (params.operator) {
            Intents.TO, "", null -> {
                log.debug { "Handling volume. Final value $level%" }
                setVolumePercent(level)
            }
            else -> super.handleIntent(intent, intentContext)
        }
        return true
    }

    /**
     * Example: percent 45 gives 0.45; cardinal 3 gives 30, which gives 0.3; neither gives null.
     */
    private fun getLevelFromParams(params: SetVolumeParams): Float? {
        val percent: Int? = params.percent ?: params.cardinal?.times(10)
        val level = percent?.let {
            it / 100f
        }
        return level
    }

    private suspend fun handleUpVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams
    ): Boolean {
        // An up request is refused at max whatever its operator or level.
        if (audioStreamController.volumeIsAtMax()) {
            log.debug { "Will not adjust up volume it is already at max" }
            playChime()
            return false
        }

        // With neither field given, the level falls back to the 0.1 step.
        val percent: Int? = params.percent ?: params.cardinal?.times(10)
        val level = percent?.let {
            it / 100f
        } ?: VOLUME_CHANGE_STEP

        when (params.operator) {
            Intents.TO -> {
                // Example: "to" with percent 120 gives 1.2, which is outside 0..1, so the request
                // is refused with the error chime.
                if (level in 0.0..1.0) {
                    log.debug { "Handling up volume. Setting $level%" }
                    setVolumePercent(level)
                } else {
                    log.debug {
                        "Will not adjust up volume as requested value is out of range (0.0 to 1.0): $level"
                    }
                    playChime()
                    return false
                }
            }
            Intents.BY -> {
                log.debug { "Handling up volume. Increasing $level%" }
                adjustVolumePercent(level)
            }
            // With no operator, any percent or cardinal given is ignored and one fixed step is
            // added.
            null -> {
                log.debug { "Handling up volume. Increasing 10% as step" }
                adjustVolumePercent(VOLUME_CHANGE_STEP)
            }
            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
        return true
    }

    private suspend fun handleDownVolume(
        intent: Intent,
        intentContext: IntentContext,
        params: SetVolumeParams
    ): Boolean {
        // Unlike handleUpVolume, this has no early refusal based on the current level.
        val percent: Int? = params.percent ?: params.cardinal?.times(10)
        val level = percent?.let {
                it / 100f
            } ?: VOLUME_CHANGE_STEP

        when (params.operator) {
            Intents.TO -> {
                if (level in 0.0..1.0) {
                    log.debug { "Handling down volume. Setting $level%" }
                    setVolumePercent(level)
                } else {
                    log.debug { "Will not adjust down volume as requested value is out of range (0.0 to 1.0): $level" }
                    playChime()
                    return false
                }
            }
            Intents.BY -> {
                log.debug { "Handling down volume. Decreasing $level%" }
                // "by" subtracts the level; example: current 0.5 with cardinal 2 gives 0.5 - 0.2 =
                // 0.3.
                adjustVolumePercent(-level)
            }
            null -> {
                log.debug { "Handling down volume. Decreasing 10% as step" }
                adjustVolumePercent(-VOLUME_CHANGE_STEP)
            }
            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
        return true
    }

    /**
     * The new value is the current volumeStream fraction plus delta, with no clamping here;
     * example: 0.45 + 0.1 gives 0.55.
     */
    private suspend fun adjustVolumePercent(delta: Float) {
        val finalVolume = audioStreamController.volumeStream.value.value + delta
        setVolumePercent(finalVolume)
    }

    /**
     * The raw fraction is turned into the controller's volume type through the volume() extension
     * before it is set.
     */
    private suspend fun setVolumePercent(level: Float) {
        audioStreamController.setVolume(level.volume())
    }

    @Serializable
    data class MuteParams(val mute_direction: String)

    /**
     * The overrides from here to handleAction only defer to DesktopAppAgent's defaults.
     */
    override val keyCodes: List<String> get() = super.keyCodes

    override val managedLongPressKeyCodes: Set<KeyCode>
        get() = super.managedLongPressKeyCodes

    /**
     * This overload takes the agent-level KeyEvent and a KeyEventContext, unlike the rcu KeyEvent
     * overload above.
     */
    override suspend fun handleKeyEvent(keyEvent: org.nortador.agent.KeyEvent, keyEventContext: KeyEventContext) {
        super.handleKeyEvent(keyEvent, keyEventContext)
    }

    override suspend fun handleLongPressEvent(event: KeyEvent) {
        super.handleLongPressEvent(event)
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        super.handleAction(action, actionContext)
    }

    override val agentContext: StateFlow<JsonObject>? get() = super.agentContext

    /**
     * Plays the error sound for requests that are refused: at max, or a "to" target outside 0..1.
     */
    private fun playChime() {
        soundEffectPlayer.play(ErrorChime)
    }

    /**
     * Plays the click that confirms a volume or mute change.
     */
    private fun cue() {
        soundEffectPlayer.play(RcuClickChime)
    }
}
