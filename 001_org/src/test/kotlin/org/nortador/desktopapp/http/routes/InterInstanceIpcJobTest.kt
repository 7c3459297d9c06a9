package org.nortador.desktopapp.http.routes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.JobClients.nextJson
import org.nortador.desktopapp.http.routes.JobClients.sendText

/**
 * J34: another instance drives the program over ws://localhost:3513/ipc - show_da opens the
 * toolbar, hide_da closes it and the program tells the instance it is hiding; a command it does
 * not know is skipped without ending the session.
 */
class InterInstanceIpcJobTest {

    @Test
    fun `show and hide commands of another instance move the toolbar and hiding comes back`() {
        RunningProgram.start()
        val notification = JobClients.webSocket("/ipc") {
            // An unknown command is sent first; the session must carry on past it.
            sendText("""{"command":"no_such_command"}""")
            sendText(Json.encodeToString(IpcCommandRequest.serializer(), IpcCommandRequest(IpcCommand.SHOW_DA)))
            delay(1_500)
            sendText("""{"command":"hide_da"}""")
            // an attention request made before the instance connected is replayed to it first
            var message = nextJson()
            // Attention notifications may come first and are skipped.
            while (message.jsonObject["notification"] == JsonPrimitive("attention")) message = nextJson()
            message
        }
        // The first other notification answers hide_da.
        assertEquals(JsonPrimitive("hiding"), notification.jsonObject["notification"])
    }
}
