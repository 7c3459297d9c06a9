package org.nortador.native_audio_controller

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.CompoundControl
import javax.sound.sampled.Control
import javax.sound.sampled.FloatControl
import javax.sound.sampled.Mixer
import javax.sound.sampled.Port
import mu.KotlinLogging

private val logger = KotlinLogging.logger { }

/**
 * Matched as substrings of the lowercased mixer name and description.
 */
private val DISPLAY_NAMES = listOf("hdmi", "displayport")

/**
 * Pairs an open port with its mixer. It is only usable inside the block given to outputPorts,
 * which closes the port afterwards.
 */
internal class OutputPort(private val mixer: Mixer.Info, val port: Port) {
    val isDisplay: Boolean
        get() = "${mixer.name} ${mixer.description}".lowercase().let { text -> DISPLAY_NAMES.any { it in text } }

    fun volumeControls(): List<FloatControl> =
        port.controls.flatten().filterIsInstance<FloatControl>().filter { it.type == FloatControl.Type.VOLUME }

    fun muteControls(): List<BooleanControl> =
        port.controls.flatten().filterIsInstance<BooleanControl>().filter { it.type == BooleanControl.Type.MUTE }
}

// Some mixers (ALSA) group a port's controls in one compound control per mixer element
private fun Array<Control>.flatten(): List<Control> =
    flatMap { if (it is CompoundControl) it.memberControls.toList().toTypedArray().flatten() else listOf(it) }

/**
 * Opens the output ports of all mixers (a port's "target" line is an output), hands them to
 * [block] and closes them again. A port that cannot be opened is skipped.
 */
internal fun <T> outputPorts(block: (List<OutputPort>) -> T): T {
    // Every call opens all ports anew; nothing is cached.
    val ports = AudioSystem.getMixerInfo().flatMap { info ->
        val mixer = AudioSystem.getMixer(info)
        // Only port target lines are taken; the mixer's other lines are ignored.
        mixer.targetLineInfo.filterIsInstance<Port.Info>().mapNotNull { portInfo ->
            runCatching { (mixer.getLine(portInfo) as Port).apply { open() } }
                .onFailure { logger.debug { "Cannot open port $portInfo of ${info.name}: $it" } }
                .getOrNull()
                ?.let { OutputPort(info, it) }
        }
    }
    // The ports are closed even when block throws, so port objects must not be kept beyond the
    // block.
    return try {
        block(ports)
    } finally {
        ports.forEach { it.port.close() }
    }
}
