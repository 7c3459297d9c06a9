package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.model.Message
import org.nortador.core.ClientCore
import org.nortador.core.ConnectionState
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.render.Render
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.TokenData
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

/**
 * ShortcutServiceImpl (J20): the default shortcuts, routines stored over them and deleted, which
 * agent an action without one goes to, and the notices for an unassigned key and a missing last
 * command.
 */
class ShortcutServiceTest {

    private val config = StageConfig(1.minutes, Region.USA)
    private val dao = ShortcutDataDaoModernImpl(
        PreferencesFileStorage(Files.createTempDirectory("shortcuts").toString(), CoroutineScope(Dispatchers.Unconfined)),
        config,
    )
    private val dispatched = mutableListOf<String>()
    private val notices = mutableListOf<String>()
    /**
     * These are the agents the local dispatcher knows. Tests remove one so its lookup returns
     * null.
     */
    private var localAgents = setOf("UserGesturesAgent", "BrowserAgent", "OriginTimer", "RoutineCloudAgent")
    private var previousTranscript: String? = null

    private val dispatcher = object : ActionDispatcher {
        // An unknown agent yields null. The service then shows a notice instead of dispatching.
        override suspend fun get(agentName: String): ActionDispatcher.Agent? =
            if (agentName !in localAgents) null else object : ActionDispatcher.Agent {
                override val version = "1"
                override suspend fun dispatchAction(action: String, params: JsonObject?) {
                    // Each dispatch is recorded as "agent action params". The trim drops the
                    // trailing space when params is null.
                    dispatched += "$agentName $action ${params ?: ""}".trim()
                }
            }
    }

    /**
     * Only the local-device dispatcher and the client id are needed. Every other member throws, so
     * any use of it fails the test.
     */
    private val clientCore = object : ClientCore, CoroutineScope by CoroutineScope(Dispatchers.Unconfined) {
        override suspend fun getActionDispatcherForLocalDevice(requestId: String) = dispatcher
        override suspend fun getActionDispatcher(requestId: String): ActionDispatcher? = error("not used")
        override val clientIdStream = MutableStateFlow<String?>("client")
        override val deviceId = "device"
        override val alternateId: String? = null
        override val connectionState: StateFlow<ConnectionState> get() = error("not used")
        override val renderStream: SharedFlow<Render> get() = error("not used")
        override val latestRoutedMessage: SharedFlow<Message?> get() = error("not used")
        override val analyticsLogger: AnalyticsLogger get() = error("not used")
        override suspend fun connect(requestBuilder: suspend org.nortador.core.cloudclient.RequestBuilder.() -> Unit) = error("not used")
        override suspend fun disconnect() = error("not used")
    }

    private val service = ShortcutServiceImpl(
        dao,
        NortadorRestServicesClient(HttpClient(CIO), config, object : TokenDataDao {
            override val tokenData = MutableStateFlow(TokenData(null, null, null, false))
            override fun updateTokens(accessToken: String, refreshToken: String?, idToken: String?, hasValidLicenseCached: Boolean) = true
            override fun clearAccessToken() = true
            override fun clear() = true
            override fun get() = tokenData.value
        }),
        lazy { clientCore },
        object : ObserveUserInputErrorEvents {
            // A notice with an option is recorded as "message | option text". A notice without one
            // is recorded as the bare message.
            override fun render(message: String) { notices += message }
            override fun render(message: String, notificationOption: ErrorNotificationOption?) {
                notices += "$message | ${notificationOption?.optionText}"
            }
            override val events: SharedFlow<Pair<String, ErrorNotificationOption?>> = MutableSharedFlow()
        },
        object : DesktopWrapper {
            override fun setQuitStrategy() {}
            override fun browse(uri: URI) {}
        },
        config,
        object : TranscriptionService {
            override fun start() {}
            override fun stop() {}
            override fun getPreviousTranscript(currentRequestId: String) = previousTranscript
        },
    )

    @Test
    fun `the default shortcuts run until routines are stored over them, deleted routines leave their keys unassigned`() = runBlocking {
        // Before any update the defaults hold. SHORTCUT_3 takes a screenshot, and SHORTCUT_1 opens
        // the local shortcut1 page without reusing a tab.
        service.execute(KeyCode.SHORTCUT_3)
        service.execute(KeyCode.SHORTCUT_1)
        assertEquals(listOf("UserGesturesAgent TAKE_SCREENSHOT", """BrowserAgent OPEN_URL {"url":"http://localhost:4702/shortcut1","reuse":false}"""), dispatched)

        // Actions stored without an agent go to the agent their name points to.
        service.update(
            ShortcutData(
                mapOf(
                    KeyCode.SHORTCUT_1 to ShortcutAction(action = "MISSION_CONTROL", params = null),
                    KeyCode.SHORTCUT_2 to ShortcutAction(action = "START_TIMER", params = null),
                    KeyCode.SHORTCUT_4 to ShortcutAction(action = "OPEN_BOOKMARK", params = null),
                )
            )
        )
        // A deleted key stays unassigned; it does not go back to its default.
        service.delete(listOf(KeyCode.SHORTCUT_3))
        dispatched.clear()
        // Every SHORTCUT key is pressed. Keys 1, 2 and 4 dispatch to the agents their actions
        // point to, and the deleted key 3 gives the single not-available notice.
        KeyCode.entries.filter { it.name.startsWith("SHORTCUT") }.forEach { service.execute(it) }
        assertEquals(listOf("UserGesturesAgent MISSION_CONTROL", "OriginTimer START_TIMER", "BrowserAgent OPEN_BOOKMARK"), dispatched)
        assertEquals(false, service.isAvailable(KeyCode.SHORTCUT_3))
        assertEquals(listOf("${Strings.SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE} | ${Strings.SHORTCUT_SERVICE_LINK_NOT_AVAILABLE}"), notices)

        // An assigned action whose agent is not available gets the same notice.
        localAgents = localAgents - "OriginTimer"
        // OriginTimer is now unknown, so SHORTCUT_2 adds a second notice instead of dispatching.
        service.execute(KeyCode.SHORTCUT_2)
        assertEquals(2, notices.size)

        // After a logout the defaults are back.
        service.onLogout()
        // Logout restores the defaults, so the deleted key is assigned again.
        assert(dao.isDefault())
        assertEquals(true, service.isAvailable(KeyCode.SHORTCUT_3))
    }

    @Test
    fun `the last command goes to RoutineCloudAgent, without one or without that agent a notice shows`() = runBlocking {
        // With no previous transcript a notice is shown and nothing is dispatched.
        service.processPreviousTranscription("request-2")
        assertEquals(listOf(Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND), notices)

        previousTranscript = "open the class website"
        service.processPreviousTranscription("request-2")
        assertEquals(listOf("""RoutineCloudAgent LAST_COMMAND_AS_SHORTCUT {"utterance":"open the class website"}"""), dispatched)

        // A transcript exists, but without RoutineCloudAgent the same no-last-command notice shows
        // and the dispatch count stays at one.
        localAgents = localAgents - "RoutineCloudAgent"
        service.processPreviousTranscription("request-3")
        assertEquals(listOf(Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND, Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND), notices)
        assertEquals(1, dispatched.size)
    }
}
