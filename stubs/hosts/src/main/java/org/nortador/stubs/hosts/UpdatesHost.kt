// Stand-in for the update metadata hosts: the program's `appRepositoryUrl` ({url}/metadata.properties
// with app.version), the remote and dongle firmware version files (`rcuFirmwareVersionUrl`,
// `dongleFirmwareVersionUrl`) and the firmware files they name. All are files of data/updates/.
package org.nortador.stubs.hosts

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File

class UpdatesHost(dataDir: File) {
    private val root = File(dataDir, "updates").canonicalFile

    fun module(app: Application) {
        app.routing {
            get("{path...}") {
                val file = File(root, call.parameters.getAll("path").orEmpty().joinToString("/")).canonicalFile
                if (!file.isFile || !file.toPath().startsWith(root.toPath())) {
                    return@get call.respond(HttpStatusCode.NotFound, "")
                }
                Received.add("updates", jsonOf("path" to file.relativeTo(root).path))
                call.respondFile(file)
            }
        }
    }
}
