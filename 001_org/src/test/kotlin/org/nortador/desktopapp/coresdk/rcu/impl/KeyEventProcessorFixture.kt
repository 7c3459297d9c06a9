package org.nortador.desktopapp.coresdk.rcu.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.config.remote.RemoteConfigFlags
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.sharedui.regionselection.Region
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

/**
 * A KeyEventProcessorImpl built as the program's keyEventsSdk module builds it, over [agents] plus
 * the routine agent (on [shortcuts]) and the timers agent it requires, with a remote's peer id.
 */
internal class KeyEventProcessorFixture(
    val shortcuts: ShortcutService,
    agents: List<DesktopAppAgent>,
    padActionDefaultAgent: DesktopAppAgent,
    feedbackDefaultAgent: DesktopAppAgent,
    longPress: Duration = 1.seconds,
) {
    /**
     * One scope is shared by the ticker, the timers logic, the handler cache and the processor, so
     * all their launched work runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    val config = StageConfig(1.minutes, Region.USA)
    val ringer = Ringer()
    /**
     * The same timersBl goes to ExtendedTimersAgent and to its desktop wrapper, so both act on one
     * set of timers.
     */
    private val timersBl = ExtendedTimersBL(TickerFactory(scope), Texts, ringer, scope)
    private val timers = DesktopAppExtendedTimersAgent(
        ExtendedTimersAgent(
            timersBl,
            object : AlertSystem {
                // Blocked intents are dropped without a message; these tests check only where keys
                // go.
                override suspend fun intentBlocked(message: String, intentContext: IntentContext) {}
            },
            Json, scope, Texts, emptyList(), "OriginTimer", "1.3.2",
        ),
        timersBl,
    )
    /**
     * The routine agent (on the test's shortcut service) and the timers agent are always present,
     * ahead of the test's own agents. The repository and the handler cache get this same list.
     */
    private val allAgents = listOf(RoutineClientAgent(shortcuts, config), timers) + agents
    private val repository = AgentRepositoryImpl(allAgents)
    /**
     * A non-null peer id lets keys through. The test sets it to null to check that then no key
     * reaches any agent.
     */
    val peerId = MutableStateFlow<String?>("NORTADOR-STANDIN-0001")

    /**
     * This remote config never fetches and has nothing stored. fetch and deserialize throw if they
     * are ever reached.
     */
    private val remoteConfig = RemoteConfig(
        object : FeatureFlagsService {
            override suspend fun fetch(): RemoteConfigFlags = error("not fetched")
            override fun serialize(remoteConfigFlags: RemoteConfigFlags) = ""
            override fun deserialize(serializedFeatureFlags: String): RemoteConfigFlags = error("nothing stored")
        },
        object : EncryptedFeatureFlagsDao {
            override fun get(): EncryptedFeatureFlags? = null
            // Nothing is stored; update only hands back its argument.
            override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags
        },
    )

    val processor = KeyEventProcessorImpl(
        rcuButtonProvider = RcuButtonProviderImpl(),
        keyCodesHandlerCache = KeyCodesHandlerCache(allAgents, remoteConfig, scope),
        agentRepository = repository,
        padActionDefaultAgent = padActionDefaultAgent,
        feedbackDefaultAgent = feedbackDefaultAgent,
        peerIdProvider = object : PeerIdProvider {
            override val peerIdStream: StateFlow<String?> = peerId
            override fun attachNewPeer(newPeerId: String) {}
            override fun detachPeer() {}
        },
        deviceDataDao = object : DeviceDataDao {
            // Saves are not kept: every call returns the same fixed DeviceData.
            override fun saveDeviceIds(deviceId: String, alternateId: String) = get()
            override fun updateVersion(browserAgentVersion: String) = get()
            override fun get() = DeviceData("device", "alternate", "1")
        },
        longPressService = LongPressService(longPress),
        scope = scope,
    )

    /** Gives the focus to the agent [name], or to none. */
    fun focus(name: String?) = repository.updateAgentData(
        listOfNotNull(name).map {
            object : ContextMessage {
                override val name = it
                override val version = "1"
                override val focus = true
            }
        }
    )

    /**
     * runBlocking makes each event finish processing before the caller goes on, so assertions can
     * follow right after a press.
     */
    fun press(code: KeyCode, action: KeyEventAction) = runBlocking { processor.process(KeyEvent(action, code)) }

    /**
     * Down then Up with no pause, well under the long-press threshold, so it counts as a short
     * press.
     */
    fun click(code: KeyCode) {
        press(code, KeyEventAction.Down)
        press(code, KeyEventAction.Up)
    }

    /**
     * Tests set playing to true to stand for a ringing timer. stop() resets it, which is how
     * silencing is observed.
     */
    class Ringer : SoundEffectPlayer {
        var playing = false
        override fun isPlaying() = playing
        override fun playTimer() { playing = true }
        override fun stop() { playing = false }
    }

    /** A shortcut service whose [assigned] keys are available; records the keys it runs. */
    class Shortcuts(var assigned: Set<KeyCode>) : ShortcutService {
        /**
         * Thread-safe, because execute may run on the processor's Dispatchers.Default threads
         * while the test reads the list.
         */
        val executed = java.util.concurrent.CopyOnWriteArrayList<KeyCode>()
        override fun onRefresh() {}
        override suspend fun onLogout() {}
        override suspend fun update(updatedShortcuts: ShortcutData) {}
        override suspend fun delete(deletedShortcuts: List<KeyCode>) {}
        override suspend fun execute(shortcut: KeyCode) { executed += shortcut }
        override suspend fun processPreviousTranscription(requestId: String) {}
        override fun isAvailable(shortcut: KeyCode) = shortcut in assigned
    }

    /**
     * Every text is empty; no test checks messages.
     */
    private object Texts : ResourcesProvider {
        override fun getErrorTooLong() = ""
        override fun getErrorMultipleTimers() = ""
        override fun getErrorCannotDoThat() = ""
        override fun getAlreadyPaused() = ""
        override fun getFocus() = ""
        override fun getSnack() = ""
        override fun getBathroom() = ""
        override fun getAlreadyRunning() = ""
        override fun getAlreadyHide() = ""
        override fun getAlreadyShown() = ""
        override fun getMissingDuration() = ""
        override fun getWhichTimer() = ""
    }
}
