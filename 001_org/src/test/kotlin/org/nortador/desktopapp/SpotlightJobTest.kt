package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.CloudIntents.drag
import org.nortador.desktopapp.CloudIntents.pixel
import org.nortador.desktopapp.CloudIntents.send
import org.nortador.desktopapp.RunningProgram.CONTROL
import org.nortador.desktopapp.http.routes.AccountSteps

/**
 * J27: the spotlight opened by voice (the "DesktopSpotlightAgent"), a region drawn round with the
 * mouse, captured and sent to images/describe at the REST stand-in; the spotlight then closes.
 */
class SpotlightJobTest {

    private val program by lazy { RunningProgram.start().also { AccountSteps.ensureLoggedIn() } }

    private fun images() = Json.parseToJsonElement(program.request("GET", "$CONTROL/received/images").second).jsonArray

    @Test
    fun `a region drawn round is captured and described, then the spotlight closes`() {
        val screen = program.let { pixel(250, 150) }
        val described = images().size
        send(program, "DesktopSpotlightAgent", "OPEN")
        assertNotNull(program.await(10_000) { pixel(250, 150).takeIf { it != screen } }, "no spotlight")

        // too small a region is not captured
        drag(200, 350, 205, 355)
        Thread.sleep(2_000)
        assertEquals(described, images().size)

        drag(100, 100, 400, 300)
        val image = assertNotNull(program.await(30_000) { images().drop(described).firstOrNull()?.jsonObject }, "nothing described")
        assertTrue(image["bytes"]!!.jsonPrimitive.content.toInt() > 0)
        assertEquals("en-US", image["languageCode"]?.jsonPrimitive?.content)
        assertNotNull(program.await(10_000) { pixel(250, 150).takeIf { it == screen } }, "the spotlight stays open")
    }
}
