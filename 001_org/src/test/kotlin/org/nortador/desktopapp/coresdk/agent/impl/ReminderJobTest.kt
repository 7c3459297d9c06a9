package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.ActionImpl
import org.nortador.desktopapp.RunningProgram
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

/**
 * J29: SHOW_REMINDER from the cloud becomes a sticky notification (announced with the menu chime);
 * its link, when the reminder has one, is offered as the notification's option.
 */
class ReminderJobTest {

    @Test
    fun `a reminder from the cloud is shown as a sticky notification`() {
        SignedInProgram.clientId()
        val chimes = chimesPlayed()
        SignedInProgram.send("ReminderAgent", "ACTION", "SHOW_REMINDER",
            """{"text": "Collect the homework", "reminderId": "job-reminder-1", "url": "https://example.org/homework"}""")
        // A new menu chime in the output shows the notification was announced. The count taken
        // before the send ignores earlier chimes.
        assertNotNull(RunningProgram.await { chimesPlayed().takeIf { it > chimes } }, "no notification chime for the reminder")
    }

    @Test
    fun `a reminder needs its text and id, its link is optional`() = runBlocking<Unit> {
        val agent = ReminderAgent()
        // yield runs the async block up to its first suspension, so first() is already collecting
        // when handleAction emits.
        val withLink = async { agent.reminders.first() }
        yield()
        agent.handleAction(action("text" to "Stretch break", "reminderId" to "r-1", "url" to "https://example.org/stretch"), context)
        assertEquals(ReminderRequest("Stretch break", "r-1", "https://example.org/stretch"), withLink.await())

        val withoutLink = async { agent.reminders.first() }
        yield()
        agent.handleAction(action("text" to "Quiet reading", "reminderId" to "r-2"), context)
        assertEquals(null, withoutLink.await().reminderLink)

        // A reminder without text, or without reminderId, throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { agent.handleAction(action("reminderId" to "r-3"), context) }
        assertFailsWith<IllegalArgumentException> { agent.handleAction(action("text" to "No id"), context) }
    }

    /**
     * This reads the whole output each time; the count only grows as chimes are played.
     */
    private fun chimesPlayed() = RunningProgram.output.readLines().count { "Played sound effect menu_chime" in it }

    private fun action(vararg params: Pair<String, String>) =
        ActionImpl("SHOW_REMINDER", buildJsonObject { params.forEach { (k, v) -> put(k, v) } })

    private val context = object : ActionContext {
        override val requestId = "request-1"
        override suspend fun get(agentName: String): ActionDispatcher.Agent? = null
    }
}
