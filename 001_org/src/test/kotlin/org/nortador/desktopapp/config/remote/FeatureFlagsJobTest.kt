package org.nortador.desktopapp.config.remote

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.desktopapp.storage.encypt.SimpleEncryption
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

/**
 * J43: once a user is logged in the program fetches the feature flags of its project from the REST
 * stand-in and keeps them in its preferences, encrypted, with the key beside them.
 */
class FeatureFlagsJobTest {

    /**
     * Answers null until the preferences hold "ff". The file is read whole on every poll.
     */
    private fun storedFlags(): JsonObject? =
        Json.parseToJsonElement(File(RunningProgram.dataDir, PreferencesFileStorage.PREFERENCES_FILE_NAME).readText())
            .jsonObject["ff"]?.jsonObject

    @Test
    fun `the flags are fetched after login and stored encrypted`() {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()

        val request = assertNotNull(
            RunningProgram.await {
                (Json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/featureFlags").second) as? JsonArray)
                    ?.lastOrNull()?.jsonObject
            },
        )
        assertEquals("desktop-app", request["body"]!!.jsonObject["project"]!!.jsonPrimitive.content)

        val stored = assertNotNull(RunningProgram.await { storedFlags() })
        // "a" is what gets decrypted, with "b" as the key.
        val encrypted = stored["a"]!!.jsonPrimitive.content
        assertFalse("enableDice" in encrypted)
        val flags = Json.parseToJsonElement(SimpleEncryption(stored["b"]!!.jsonPrimitive.content).decrypt(encrypted)).jsonObject
        // The path is relative to the working directory. The decrypted flags must equal the served
        // JSON exactly.
        val served = Json.parseToJsonElement(File("../stubs/hosts/data/rest/features-flags.json").readText()).jsonObject
        assertEquals(served, flags)
    }
}
