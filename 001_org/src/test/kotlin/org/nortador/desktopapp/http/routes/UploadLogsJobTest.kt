package org.nortador.desktopapp.http.routes

import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.nortador.desktopapp.RunningProgram

/** J37: GET /diagnostics/logs zips the program's logs, uploads the zip to the S3 stand-in and answers its key. */
class UploadLogsJobTest {

    @Test
    fun `the logs are zipped and uploaded and the key comes back`() {
        RunningProgram.start()
        val (status, key) = RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/diagnostics/logs")
        assertEquals(200, status)
        // The key has the form logs-<anything>-<14 digits>.zip.
        assertTrue(Regex("""logs-.+-\d{14}\.zip""").matches(key), key)

        // Uploads build up across tests, so the upload is matched by this key.
        val upload = JobClients.received("uploads").map { it.jsonObject }.last { it["key"]!!.jsonPrimitive.content == key }
        // Uploads go to the desktopapp-errors bucket.
        assertEquals("desktopapp-errors", upload["bucket"]!!.jsonPrimitive.content)
        ZipFile(File(upload["file"]!!.jsonPrimitive.content)).use { zip ->
            assertTrue(zip.entries().toList().any { it.name == "logs/desktopapp.log" })
        }
    }
}
