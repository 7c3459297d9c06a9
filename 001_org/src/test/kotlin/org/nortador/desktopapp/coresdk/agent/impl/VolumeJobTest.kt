package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.coresdk.rcu.RemoteJobs
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J22: VOL+ / VOL- on the remote press the system's volume keys (on Linux the XF86 audio keys
 * through XTest); the voice actions ADJUST_VOLUME and MUTE go to the native audio controller, which
 * sets the output port of the stand-in system mixer, and so the speakers stand-in's sink.
 */
class VolumeJobTest {

    /** The stand-in mixer and the sink as pactl reads it (control endpoint GET /mixer). */
    private fun mixer() = Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.DEVICES}/mixer").second).jsonObject

    @Test
    fun `volume keys press the system volume keys and voice volume and mute set the speakers`() {
        RemoteJobs.start()
        AccountSteps.ensureLoggedIn()
        // Counted before the clicks, since the output keeps lines from earlier tests.
        val pressed = RemoteJobs.outputCount("Pressing X key code: ")
        RemoteJobs.click("VOL_PLUS")
        RemoteJobs.click("VOL_MINUS")
        // Each click prints at least one such line, so two clicks add at least two.
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("Pressing X key code: ") >= pressed + 2).takeIf { it } })

        // "by 2" moves the volume two tenths
        val before = mixer()["volume"]!!.jsonPrimitive.float
        // The direction keeps the result inside 0..1. For example, 0.3 goes up to 0.5 and 0.7 goes
        // down to 0.5. The later step of 0.1 down then stays at 0.1 or above.
        val (control, expected) = if (before >= 0.5f) "down" to before - 0.2f else "up" to before + 0.2f
        RemoteJobs.intent("volume", "ADJUST_VOLUME", """{"volume_control": "$control", "operator": "by", "cardinal": 2}""")
        // sinkVolume is what pactl reads from the speakers' sink. The intent is handled
        // asynchronously, so the mixer is polled until it matches.
        assertNotNull(
            RunningProgram.await { mixer().takeIf { abs(it["sinkVolume"]!!.jsonPrimitive.float - expected) < 0.001f } },
            "the speakers' volume did not go $control from $before to $expected: ${mixer()}",
        )
        // "down by" with no amount lowers it one step
        RemoteJobs.intent("volume", "ADJUST_VOLUME", """{"volume_control": "down", "operator": "by"}""")
        // One step is a tenth: from 0.5 the volume goes to 0.4.
        assertNotNull(
            RunningProgram.await { mixer().takeIf { abs(it["sinkVolume"]!!.jsonPrimitive.float - (expected - 0.1f)) < 0.001f } },
            "the speakers' volume did not go down a step from $expected: ${mixer()}",
        )

        RemoteJobs.intent("volume", "MUTE", """{"mute_direction": "mute"}""")
        assertNotNull(RunningProgram.await { mixer().takeIf { it["sinkMuted"]!!.jsonPrimitive.boolean } }, "not muted")
        RemoteJobs.intent("volume", "MUTE", """{"mute_direction": "unmute"}""")
        assertNotNull(RunningProgram.await { mixer().takeIf { !it["sinkMuted"]!!.jsonPrimitive.boolean } }, "not unmuted")
    }
}
