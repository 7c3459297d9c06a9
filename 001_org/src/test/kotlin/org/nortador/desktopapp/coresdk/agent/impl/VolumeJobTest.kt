package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.coresdk.rcu.RemoteJobs
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J22: VOL+ / VOL- on the remote press the system's volume keys (on Linux the XF86 audio keys
 * through XTest); the voice actions ADJUST_VOLUME and MUTE go to the native audio controller, which
 * on these machines finds no mixer with an output volume, so the volume agent answers with its
 * blocked notice.
 */
class VolumeJobTest {

    private fun blockedRender(requestId: String) = RunningProgram.await {
        RemoteJobs.received("cloud").firstOrNull {
            it["action"]?.jsonPrimitive?.content == "RENDER_DATA_UPDATE" &&
                it["message"]!!.jsonObject["requestId"]?.jsonPrimitive?.content == requestId
        }
    }

    @Test
    fun `volume keys press the system volume keys and voice volume without a mixer is blocked`() {
        RemoteJobs.start()
        AccountSteps.ensureLoggedIn()
        val pressed = RemoteJobs.outputCount("Pressing X key code: ")
        RemoteJobs.click("VOL_PLUS")
        RemoteJobs.click("VOL_MINUS")
        assertNotNull(RunningProgram.await { (RemoteJobs.outputCount("Pressing X key code: ") >= pressed + 2).takeIf { it } })

        val adjust = RemoteJobs.intent("volume", "ADJUST_VOLUME", """{"volume_control": "up", "operator": "by", "cardinal": 2}""")
        val adjustRender = assertNotNull(blockedRender(adjust), "no notice for ADJUST_VOLUME")
        assertEquals("INTENT_BLOCKED", adjustRender["message"]!!.jsonObject["kind"]!!.jsonPrimitive.content)

        val mute = RemoteJobs.intent("volume", "MUTE", """{"mute_direction": "mute"}""")
        assertEquals("INTENT_BLOCKED", assertNotNull(blockedRender(mute))["message"]!!.jsonObject["kind"]!!.jsonPrimitive.content)
    }
}
