// Stand-in for the system mixer, for machines without a sound card: a Java Sound MixerProvider
// (registered in META-INF/services) that, while the system property nortador.devices=stand-ins is
// set, offers one Port mixer with one output port (SPEAKER) carrying a VOLUME FloatControl (0 to 1)
// and a MUTE BooleanControl. The controls start from the volume and mute of the speakers stand-in
// (the PulseAudio default sink, the null sink of .ci/speakers), hold their values and pass each one
// set on to that sink with pactl set-sink-volume / set-sink-mute. Without a sink that pactl reads
// it offers no mixer. The control endpoint shows both (GET /mixer).
package org.nortador.stubs.devices

import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Control
import javax.sound.sampled.FloatControl
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.Port
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.roundToInt
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class StandInMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> =
        if (StandInDevices.isSelected() && StandInMixer.instance != null) arrayOf(StandInMixer.INFO) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer =
        (if (info == StandInMixer.INFO && StandInDevices.isSelected()) StandInMixer.instance else null)
            ?: throw IllegalArgumentException("Mixer not supported: $info")
}

class StandInMixer private constructor(initialVolume: Float, initiallyMuted: Boolean) : Mixer {

    val volume = object : FloatControl(Type.VOLUME, 0f, 1f, 1f / Speakers.NORM, -1, initialVolume, "") {
        @Synchronized
        override fun setValue(newValue: Float) {
            super.setValue(newValue)
            Speakers.setVolume(newValue)
        }

        @Synchronized
        override fun getValue(): Float = super.getValue()
    }

    val mute = object : BooleanControl(Type.MUTE, initiallyMuted) {
        @Synchronized
        override fun setValue(value: Boolean) {
            super.setValue(value)
            Speakers.setMuted(value)
        }

        @Synchronized
        override fun getValue(): Boolean = super.getValue()
    }

    private val port = SpeakerPort(arrayOf(volume, mute))

    @Volatile
    private var opened = false

    override fun getMixerInfo(): Mixer.Info = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(Port.Info.SPEAKER)
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = targetLineInfo.filter { info.matches(it) }.toTypedArray()
    override fun isLineSupported(info: Line.Info): Boolean = targetLineInfo.any { info.matches(it) }

    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) port else throw IllegalArgumentException("Line unsupported: $info")

    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) 1 else 0
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = if (port.isOpen) arrayOf(port) else emptyArray()

    override fun synchronize(lines: Array<Line>, maintainSync: Boolean) =
        throw IllegalArgumentException("Synchronization not supported")

    override fun unsynchronize(lines: Array<Line>) = throw IllegalArgumentException("Synchronization not supported")
    override fun isSynchronizationSupported(lines: Array<Line>, maintainSync: Boolean): Boolean = false

    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() {
        opened = true
    }

    override fun close() {
        opened = false
    }

    override fun isOpen(): Boolean = opened
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type): Boolean = false
    override fun getControl(control: Control.Type): Control = throw IllegalArgumentException("Unsupported control type: $control")
    /**
     * Listeners are dropped, so no OPEN or CLOSE event ever reaches them; Java Sound lines call a
     * listener's update on each status change.
     */
    override fun addLineListener(listener: LineListener) {}
    override fun removeLineListener(listener: LineListener) {}

    /** The output port; its controls are there whether it is open or not, as several pollers share it. */
    private class SpeakerPort(private val controls: Array<Control>) : Port {
        @Volatile
        private var opened = false

        override fun getLineInfo(): Line.Info = Port.Info.SPEAKER
        override fun open() {
            opened = true
        }

        override fun close() {
            opened = false
        }

        override fun isOpen(): Boolean = opened
        override fun getControls(): Array<Control> = controls.clone()
        override fun isControlSupported(control: Control.Type): Boolean = controls.any { it.type == control }
        override fun getControl(control: Control.Type): Control =
            controls.firstOrNull { it.type == control } ?: throw IllegalArgumentException("Unsupported control type: $control")

        /**
         * Dropped as on the mixer: opening or closing the port tells no listener, unlike a Java
         * Sound Port.
         */
        override fun addLineListener(listener: LineListener) {}
        override fun removeLineListener(listener: LineListener) {}
    }

    object INFO : Mixer.Info("Nortador speakers (stand-in mixer)", "Nortador stand-ins", "Port mixer of the PulseAudio default sink", "1.0")

    companion object {
        /** The mixer, on the sink's volume and mute when first asked for; null without a sink that pactl reads. */
        val instance: StandInMixer? by lazy {
            val volume = Speakers.volume()
            val muted = Speakers.muted()
            if (volume == null || muted == null) {
                logger.warn { "Stand-in mixer: pactl reads no default sink (the speakers stand-in), so no mixer is offered" }
                null
            } else {
                logger.info { "Stand-in mixer: speakers at ${(volume * 100).roundToInt()}%, ${if (muted) "muted" else "unmuted"}" }
                StandInMixer(volume.coerceIn(0f, 1f), muted)
            }
        }
    }
}

/** The speakers stand-in as pactl reaches it: the default sink of the PulseAudio server. */
internal object Speakers {
    /** The sink volume that is 100% (PA_VOLUME_NORM). */
    const val NORM = 65536f
    private const val SINK = "@DEFAULT_SINK@"

    /** The first channel's volume, 1 being 100%. */
    fun volume(): Float? =
        pactl("get-sink-volume", SINK)?.let { Regex("""(\d+) /""").find(it) }?.groupValues?.get(1)?.toFloat()?.div(NORM)

    fun muted(): Boolean? = pactl("get-sink-mute", SINK)?.let { Regex("""Mute: (yes|no)""").find(it) }?.groupValues?.get(1)?.equals("yes")

    fun setVolume(volume: Float) {
        pactl("set-sink-volume", SINK, (volume * NORM).roundToInt().toString())
    }

    fun setMuted(muted: Boolean) {
        pactl("set-sink-mute", SINK, if (muted) "1" else "0")
    }

    private fun pactl(vararg arguments: String): String? = runCatching {
        val process = ProcessBuilder("pactl", *arguments).redirectErrorStream(true)
            .apply { environment()["LC_ALL"] = "C" }.start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() == 0) {
            output
        } else {
            logger.warn { "Stand-in mixer: pactl ${arguments.joinToString(" ")}: $output" }
            null
        }
    }.onFailure { logger.warn { "Stand-in mixer: pactl ${arguments.joinToString(" ")}: $it" } }.getOrNull()
}
