// Stand-in hosts (not part of the program): starts on localhost every stand-in for the HTTP hosts the
// program calls — sign-in (HTTPS), REST services and workflows, TTS, AWS, update metadata — the cloud
// WebSocket host and the control endpoint. Start: bash stubs/hosts/start (main class org.nortador.stubs.hosts.MainKt)
// Folders: -Dstubs.hosts.data (answers, default stubs/hosts/data), -Dstubs.hosts.work (key stores,
// uploads, logs, default stubs/hosts/target/stub-hosts).
package org.nortador.stubs.hosts

import io.ktor.server.application.Application
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import java.io.File
import java.util.concurrent.CountDownLatch
import mu.KotlinLogging
import org.slf4j.LoggerFactory

// The program's own local server listens on 3513.
const val CLOUD_PORT = 3000
const val CONTROL_PORT = 4700
const val SIGN_IN_PORT = 4701
const val REST_PORT = 4702
const val TTS_PORT = 4703
const val AWS_PORT = 4704
const val UPDATES_PORT = 4705

private const val HOST = "localhost"

private val logger = KotlinLogging.logger {}

fun main() {
    val dataDir = File(System.getProperty("stubs.hosts.data") ?: "stubs/hosts/data").absoluteFile
    val workDir = File(System.getProperty("stubs.hosts.work") ?: "stubs/hosts/target/stub-hosts").absoluteFile
    check(File(dataDir, "rest").isDirectory) { "No stand-in data in $dataDir (set -Dstubs.hosts.data)" }

    val tls = TlsKeys(workDir)
    val rest = RestServicesHost(dataDir, workDir)
    val cloud = CloudHost()
    val signIn = SignInHost("https://$HOST:$SIGN_IN_PORT")
    val aws = AwsHost(workDir)
    val overview = overview(tls)

    val servers = listOf(
        // The AWS stand-in answers over HTTPS here too: the AWS SDK v1 client of the logback
        // CloudWatch appender takes only a host and port from its region file (data/aws/regions.xml)
        // and always speaks HTTPS.
        httpsServer(SIGN_IN_PORT, tls) { signIn.module(it); aws.module(it) },
        httpServer(REST_PORT, rest::module),
        httpServer(TTS_PORT, TtsHost(workDir)::module),
        httpServer(AWS_PORT, aws::module),
        httpServer(UPDATES_PORT, UpdatesHost(dataDir)::module),
        httpServer(CLOUD_PORT, cloud::module),
        httpServer(CONTROL_PORT, ControlHost(overview, rest, cloud, signIn)::module),
    )
    servers.forEach { it.start(wait = false) }
    Runtime.getRuntime().addShutdownHook(Thread { servers.forEach { it.stop(500, 2000) } })

    logger.info { "Stub hosts ready: $overview" }
    CountDownLatch(1).await()
}

private fun httpServer(port: Int, module: (Application) -> Unit): ApplicationEngine =
    embeddedServer(Netty, port = port, host = HOST) { module(this) }

private fun httpsServer(port: Int, tls: TlsKeys, module: (Application) -> Unit): ApplicationEngine =
    embeddedServer(
        Netty,
        applicationEngineEnvironment {
            log = LoggerFactory.getLogger("ktor.application")
            sslConnector(
                keyStore = tls.keyStore,
                keyAlias = TlsKeys.KEY_ALIAS,
                keyStorePassword = { TlsKeys.PASSWORD.toCharArray() },
                privateKeyPassword = { TlsKeys.PASSWORD.toCharArray() },
            ) {
                host = HOST
                this.port = port
                keyStorePath = tls.keyStoreFile
            }
            module { module(this) }
        },
    )

// What GET / of the control endpoint answers: the ports and the settings that point the program here.
private fun overview(tls: TlsKeys) = jsonOf(
    "ports" to jsonOf(
        "control" to CONTROL_PORT, "cloud" to CLOUD_PORT, "signIn" to SIGN_IN_PORT, "rest" to REST_PORT,
        "tts" to TTS_PORT, "aws" to AWS_PORT, "updates" to UPDATES_PORT,
    ),
    "environmentSettings" to jsonOf(
        "cloudUrl" to "ws://$HOST:$CLOUD_PORT",
        "authDomain" to "$HOST:$SIGN_IN_PORT",
        "nortadorRestServicesUrl" to "http://$HOST:$REST_PORT",
        "workflowsUrl" to "http://$HOST:$REST_PORT/workflows",
        "ttsUrl" to "http://$HOST:$TTS_PORT/tts",
        "rcuFirmwareVersionUrl" to "http://$HOST:$UPDATES_PORT/firmware/rcu-versions.json",
        "dongleFirmwareVersionUrl" to "http://$HOST:$UPDATES_PORT/firmware/dongle-versions.json",
    ),
    "appSettings" to jsonOf(
        "appRepositoryUrl" to "http://$HOST:$UPDATES_PORT/app",
        "authRedirectUrl" to "http://localhost:3513/authcompleted",
        "authLogoutRedirectUrl" to "http://localhost:3513/logoutcompleted",
    ),
    "jvmProperties" to jsonOf(
        "javax.net.ssl.trustStore" to tls.trustStoreFile.path,
        "javax.net.ssl.trustStorePassword" to TlsKeys.PASSWORD,
        "javax.net.ssl.trustStoreType" to "PKCS12",
        "aws.endpointUrlCognitoIdentity" to "http://$HOST:$AWS_PORT",
        "aws.endpointUrlS3" to "http://127.0.0.1:$AWS_PORT",
        "aws.endpointUrlCloudWatchLogs" to "http://$HOST:$AWS_PORT",
    ),
)
