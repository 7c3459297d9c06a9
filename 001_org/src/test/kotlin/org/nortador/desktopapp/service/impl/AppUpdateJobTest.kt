package org.nortador.desktopapp.service.impl

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/**
 * J41: at start the program reads the download site's metadata.properties from the updates stand-in
 * (app.version there is the program's own, so no notice follows; AppUpdateJobRulesTest covers what a
 * newer version leads to).
 */
class AppUpdateJobTest {

    @Test
    fun `the program checks the download site's metadata at start`() {
        RunningProgram.start()
        assertNotNull(
            RunningProgram.await {
                (Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/updates").second) as? JsonArray)
                    ?.firstOrNull { it.jsonObject["path"]?.jsonPrimitive?.content == "app/metadata.properties" }
            },
        )
    }
}
