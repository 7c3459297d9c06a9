package org.nortador.desktopapp

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javafx.application.Platform
import javafx.stage.Window
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.GlobalContext
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.routes.AccountSteps
import org.nortador.sharedui.fxviews.classnotes.ClassNotesViewPane

/**
 * What the voice job tests (J15-J18) need of the shared [RunningProgram]: the program signed in
 * and connected to the cloud stand-in, the remote's buttons, and the program's output from a mark
 * on. The sign-in stand-in's tokens carry no licence, so the program ignores the restricted remote
 * keys (MIC, CHAT); [restrictedKeysAllowed] lets them through with KeyEventProcessor's own call
 * (setRestrictedKeysAllowed) in the program's JVM, as the licence check would after a licensed
 * sign-in, and the tests set it back to what the licence gives (not allowed).
 */
internal object VoiceJobs {
    private val json = Json { ignoreUnknownKeys = true }

    /** Signs the program in (AccountSteps) and waits until its agents are published; answers its client id. */
    fun signedIn(): String {
        RunningProgram.start()
        AccountSteps.ensureLoggedIn()
        // Sign-in comes first. The wait then polls for up to 60 s until connectedClientId answers
        // a client that has published agents.
        return RunningProgram.await(60_000) { connectedClientId() } ?: error("the program did not connect to the cloud stand-in")
    }

    private fun connectedClientId(): String? {
        val (_, body) = RunningProgram.request("GET", "${RunningProgram.CONTROL}/cloud")
        // Only the first listed client is looked at. A body without "clients", or with an empty
        // list, answers null, so await polls again.
        val client = json.parseToJsonElement(body).jsonObject["clients"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
        val agents = (client["tenant"] as? JsonObject)?.get("agents") as? JsonArray
        // A client whose "agents" is missing, not an array or empty counts as not connected yet.
        return client["clientId"]?.jsonPrimitive?.content?.takeIf { !agents.isNullOrEmpty() }
    }

    fun press(button: String) = assert200(remote("press?button=$button"))
    fun release() = assert200(remote("release"))
    fun longPress(button: String, ms: Int) = assert200(remote("longpress?button=$button&ms=$ms"))

    // 409 while the program has not opened the remote yet
    private fun remote(path: String): Pair<Int, String> =
        RunningProgram.await(60_000) {
            // Only 409 keeps the wait going. Any other status ends it and is then checked by
            // assert200.
            RunningProgram.request("POST", "${RunningProgram.DEVICES}/remote/$path").takeIf { it.first != 409 }
        } ?: error("the program did not open the remote")

    /** Sends [message] from the cloud stand-in to the program. */
    fun fromCloud(message: String) = assert200(RunningProgram.request("POST", "${RunningProgram.CONTROL}/cloud/messages", message))

    fun setTranscript(text: String?) {
        val url = "${RunningProgram.CONTROL}/cloud/transcript"
        // null clears the transcript with DELETE. Any text, even an empty one, is sent with PUT.
        val (status, _) = if (text == null) RunningProgram.request("DELETE", url) else RunningProgram.request("PUT", url, text)
        check(status == 204) { "transcript not set: $status" }
    }

    fun received(kind: String): JsonArray =
        json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/received/$kind").second).jsonArray

    fun control(path: String) = json.parseToJsonElement(RunningProgram.request("GET", "${RunningProgram.CONTROL}/$path").second)

    /** The length of the program's output so far, to read what it writes from then on. */
    fun outputMark(): Long = RunningProgram.output.length()

    /**
     * Decodes the bytes from mark on. With 120 bytes written and mark 100, it reads the last 20
     * bytes.
     */
    fun outputSince(mark: Long): String = RunningProgram.output.readBytes().let { String(it, mark.toInt(), it.size - mark.toInt()) }

    /** Waits until the output written since [mark] holds every one of [texts]. */
    fun awaitOutput(mark: Long, vararg texts: String, timeoutMs: Long = 30_000): String =
        RunningProgram.await(timeoutMs) { outputSince(mark).takeIf { out -> texts.all { it in out } } }
            ?: error("not in the program's output within $timeoutMs ms: ${texts.filter { it !in outputSince(mark) }}")

    /** Waits until the avatar's last state change (in the program's output) is to AvatarHidden. */
    fun awaitAvatarHidden(timeoutMs: Long = 45_000) {
        val change = Regex("AvatarState from \\w+ to (\\w+)")
        RunningProgram.await(timeoutMs) {
            // Reads the whole output, not from a mark, so a hide that happened before the call
            // already satisfies it. Only the last change counts, so a later change to any other
            // state keeps it waiting.
            change.findAll(outputSince(0)).lastOrNull()?.groupValues?.get(1)?.takeIf { it == "AvatarHidden" }
        } ?: error("the avatar did not hide within $timeoutMs ms")
    }

    /**
     * Calls KeyEventProcessor.setRestrictedKeysAllowed([allowed]) in the program's JVM: a Java agent
     * ([RestrictedKeysAgent], on the program's class path as on this JVM's) loaded with jcmd.
     */
    fun restrictedKeysAllowed(allowed: Boolean) {
        // Marks before loading, so a confirmation printed by an earlier call cannot satisfy this
        // wait.
        val mark = outputMark()
        loadAgent(RestrictedKeysAgent::class.java, "$allowed")
        awaitOutput(mark, "Restricted keys are now: ${if (allowed) "allowed" else "NOT allowed"}")
    }

    /** The text the class notes show beside their ball ("" for the ball alone), read by [ShownNotesAgent]. */
    fun shownNotes(): String {
        val mark = outputMark()
        loadAgent(ShownNotesAgent::class.java, "")
        // Takes the text after the first "Class notes shown: " written since the mark, up to the
        // line end. An empty label gives "".
        return awaitOutput(mark, "Class notes shown: ").substringAfter("Class notes shown: ").substringBefore("\n")
    }

    /** The agent jar of each agent class, made at its first load. */
    private val agentJars = mutableMapOf<Class<*>, File>()

    private fun loadAgent(agent: Class<*>, args: String) {
        // The program is the first descendant of this JVM whose /proc command line names MainKt.
        // An unreadable entry counts as not matching, and orElseThrow fails when none matches.
        val pid = ProcessHandle.current().descendants()
            .filter { runCatching { File("/proc/${it.pid()}/cmdline").readText() }.getOrDefault("").contains("org.nortador.desktopapp.MainKt") }
            .findFirst().orElseThrow().pid()
        // jcmd comes from the JDK running the tests.
        val jcmd = File(System.getProperty("java.home"), "bin/jcmd").path
        val jar = agentJars.getOrPut(agent) {
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                mainAttributes[Attributes.Name("Agent-Class")] = agent.name
            }
            // The empty jar is kept for reuse by later loads and deleted when this JVM exits.
            Files.createTempFile("agent", ".jar").toFile().apply { deleteOnExit(); JarOutputStream(outputStream(), manifest).close() }
        }
        val process = ProcessBuilder(jcmd, "$pid", "JVMTI.agent_load", jar.path, args).redirectErrorStream(true).start()
        // Fails if jcmd runs over 60 s or exits non-zero. exitValue is not asked after a timeout,
        // and the message is jcmd's output with stderr merged.
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { process.inputStream.bufferedReader().readText() }
    }

    private fun assert200(answer: Pair<Int, String>) = check(answer.first == 200) { "answer ${answer.first}: ${answer.second}" }
}

/** Loaded into the program's JVM by [VoiceJobs.restrictedKeysAllowed]. */
object RestrictedKeysAgent {
    @JvmStatic
    fun agentmain(args: String?) {
        // "true" in any case gives true. Anything else, null included, gives false.
        GlobalContext.get().get<KeyEventProcessor>().setRestrictedKeysAllowed(args.toBoolean())
    }
}

/** Loaded into the program's JVM by [VoiceJobs.shownNotes]: prints the label of the class notes when it shows. */
object ShownNotesAgent {
    @JvmStatic
    fun agentmain(args: String?) = Platform.runLater {
        // single() throws unless exactly one ClassNotesViewPane is a direct child of a window's
        // root. The caller then times out.
        val pane = Window.getWindows().flatMap { it.scene?.root?.childrenUnmodifiable.orEmpty() }.filterIsInstance<ClassNotesViewPane>().single()
        // A label not in a scene prints "", which is the ball alone.
        println("Class notes shown: ${pane.label.takeIf { it.scene != null }?.text.orEmpty()}")
    }
}
