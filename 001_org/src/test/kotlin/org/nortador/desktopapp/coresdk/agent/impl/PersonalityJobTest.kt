package org.nortador.desktopapp.coresdk.agent.impl

import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.sharedui.res.Strings

/**
 * J28: SPEAK_TIME speaks the time of the named place (its zone from the REST stand-in's
 * location/timezone) and blocks a place the lookup does not know; SWITCH_LANGUAGE changes the
 * locale the program publishes to the cloud.
 */
class PersonalityJobTest {

    @Test
    fun `the personality agent speaks the time of a place and switches the language`() {
        SignedInProgram.clientId()
        val spokenBefore = SignedInProgram.received("tts").size
        // The Tokyo time is read before the request and again after the speech, so a reply that
        // falls across an hour change still matches one of them.
        val hours = listOf(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")))
        // a slot the agent does not read (the cloud may send more) is no error
        SignedInProgram.send("personality", "INTENT", "SPEAK_TIME", """{"geo_entity": "Tokyo", "day": "today"}""")
        val spoken = RunningProgram.await { SignedInProgram.received("tts").drop(spokenBefore).firstOrNull() }
        assertNotNull(spoken, "no speech for SPEAK_TIME")
        // This turns a 24-hour hour into a 12-hour one: (h + 11) % 12 + 1 maps 0 to 12, 12 to 12
        // and 13 to 2.
        val hour = (hours + ZonedDateTime.now(ZoneId.of("Asia/Tokyo"))).map { (it.hour + 11) % 12 + 1 }
        assertTrue(hour.any { spoken["text"]!!.jsonPrimitive.content.startsWith("$it:") }, "spoken: $spoken, Tokyo hour $hour")

        // A place the lookup does not know is answered with a blocked render, whose title is
        // checked.
        val unknown = SignedInProgram.send("personality", "INTENT", "SPEAK_TIME", """{"geo_entity": "Atlantis"}""")
        val blocked = RunningProgram.await { SignedInProgram.renderOf(unknown) }
        assertEquals(Strings.PERSONALITY_AGENT_LOCATION_API_ERROR, blocked?.get("title")?.jsonPrimitive?.content)

        // The finally block restores en-US so later tests on the shared program see that locale.
        try {
            SignedInProgram.send("personality", "ACTION", "SWITCH_LANGUAGE", """{"locale": "es-US"}""")
            assertEquals("es-US", RunningProgram.await { publishedLocale().takeIf { it == "es-US" } })
        } finally {
            SignedInProgram.send("personality", "ACTION", "SWITCH_LANGUAGE", """{"locale": "en-US"}""")
            RunningProgram.await { publishedLocale().takeIf { it == "en-US" } }
        }
    }

    /**
     * This reads the locale from tenant.context of the first cloud client. It is null while no
     * client is connected.
     */
    private fun publishedLocale(): String? =
        (SignedInProgram.cloudClient()?.get("tenant") as? JsonObject)?.get("context")?.jsonObject?.get("locale")?.jsonPrimitive?.content
}
