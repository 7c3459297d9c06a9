/*
 * Keeps a map from key codes to shortcut actions in a DAO, refreshes that map from a cloud REST
 * endpoint, and runs a shortcut by handing its action to an agent on the local device. Local
 * edits, logout clearing and the write of fetched cloud data all pass through one mutex, so their
 * read-modify-write steps never interleave. onRefresh starts a background fetch that retries and
 * then replaces the stored map. When a shortcut cannot be run, the user sees an error whose link
 * opens a pairing URI for a portal page.
 */
package org.nortador.desktopapp.service.impl

import com.github.michaelbull.retry.ContinueRetrying
import com.github.michaelbull.retry.retry
import com.github.michaelbull.retry.StopRetrying
import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode

import java.net.URI

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import mu.KotlinLogging

import org.nortador.agent.ActionDispatcher
import org.nortador.core.ClientCore
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.storage.ShortcutAction
import org.nortador.desktopapp.storage.ShortcutData
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

class ShortcutServiceImpl(
    private val shortcutDataDao: ShortcutDataDao,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val clientCore: Lazy<ClientCore>,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val desktopWrapper: DesktopWrapper,
    private val config: StageConfig,
    private val transcriptionService: TranscriptionService,
) : ShortcutService {

    /**
     * Holds the last launched refresh job. onRefresh starts a new fetch only when this is null or
     * completed, so overlapping refreshes are skipped.
     */
    private var onLoginJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)
    private val logger = KotlinLogging.logger { }
    /**
     * Serializes every DAO write made by this class, so a cloud result cannot overwrite a local
     * put or remove halfway through.
     */
    private val mutex = Mutex()

    /**
     * Merges rather than replaces: keys in updatedShortcuts overwrite matching keys and all other
     * keys are kept. For example, stored {A, B} updated with {B', C} becomes {A, B', C}.
     */
    override suspend fun update(updatedShortcuts: ShortcutData) =
        executeIfEnabled {
            updateOperation { updatedMap ->
                updatedMap.putAll(updatedShortcuts.actions)
            }
        }

    /**
     * Keys that are not stored are ignored, because MutableMap.remove returns null for them.
     */
    override suspend fun delete(deletedShortcuts: List<KeyCode>) =
        executeIfEnabled {
            updateOperation { itemsToRemove ->
                deletedShortcuts.forEach(itemsToRemove::remove)
            }
        }

    override fun onRefresh() {
        // A job that was never launched (null) counts as finished.
        val canRunOnLoginCoroutine = onLoginJob?.isCompleted ?: true

        if (config.applicationConfig.shortcutsFromCloudEnabled && canRunOnLoginCoroutine) { // re-entrant calls to login skipped
            onLoginJob = scope.launch {
                retrieveNewData()
            }
        }
    }

    override suspend fun onLogout() =
        executeIfEnabled {
            // Clears shortcuts by writing an empty map, which executeUpdate skips while the DAO
            // reports default data.
            executeUpdate(ShortcutData(emptyMap()))
        }

    private fun updateOperation(operation: (MutableMap<KeyCode, ShortcutAction>) -> Unit) {
        // Works on a mutable copy. The edited map reaches storage only through executeUpdate.
        val currentShortcuts = shortcutDataDao.get().actions.toMutableMap()
        operation.invoke(currentShortcuts)
        executeUpdate(ShortcutData(currentShortcuts.toMap()))
    }

    private fun executeUpdate(newShortcuts: ShortcutData) {
        // An empty map is not written while the DAO reports isDefault(). Any non-empty map, or an
        // empty map over non-default data, is written.
        if (newShortcuts.actions.isEmpty() && shortcutDataDao.isDefault()) {
            // do nothing
        } else {
            shortcutDataDao.update(newShortcuts)
        }
    }

    override fun isAvailable(shortcut: KeyCode): Boolean =
        getActionFromShortcutKey(shortcut) != null

    override suspend fun execute(shortcut: KeyCode) {
        val shortcutAction = getActionFromShortcutKey(shortcut)
        if (shortcutAction != null) {
            val dispatcher =
                clientCore.value.getActionDispatcherForLocalDevice()

            // A blank agent name is derived from the action name by getAgentForAction.
            val agentName = if (shortcutAction.agent.isBlank()) {
                getAgentForAction(shortcutAction.action)
            } else {
                shortcutAction.agent
            }

            // The dispatcher may be null. A null dispatcher or an unknown agent name falls through
            // to the error below.
            val agent = dispatcher?.get(agentName)

            if (agent != null) {
                agent.dispatchAction(shortcutAction.action, shortcutAction.params)
                return;
            }
        }

        // Reached when the key has no stored action, there is no dispatcher, or the agent is not
        // found.
        observeUserInputErrorEvents.render(
            Strings.SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE,
            ErrorNotificationOption(Strings.SHORTCUT_SERVICE_LINK_NOT_AVAILABLE) {
                scope.launch {
                    try {
                        // Joins the portal base URL with "/tools/shortcuts" and exchanges it for a
                        // pairing URI. Any failure here or in browse is only logged, because this
                        // runs in a detached coroutine.
                        val routineTeacherPortalUri =
                            nortadorRestServicesClient.getPairingUri("${config.environmentConfig.teacherPortalBaseUrl}${routineTeacherPortalSubUrl}")
                        desktopWrapper.browse(URI(routineTeacherPortalUri))
                    } catch (error: Throwable) {
                        logger.error("Unexpected error when opening Teacher Portal shortcuts page: ${error.message}", error)
                    }
                }
            }
        )
    }

    override suspend fun processPreviousTranscription(requestId: String) {
        val previousCommand: String? = transcriptionService.getPreviousTranscript(requestId)

        if (previousCommand == null) {
            observeUserInputErrorEvents.render(Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND)
            return
        }

        val dispatcher: ActionDispatcher? = clientCore.value.getActionDispatcherForLocalDevice(
            requestId = requestId
        )

        val agent: ActionDispatcher.Agent? = dispatcher?.get(routineCloudAgent)

        // A missing dispatcher or agent shows the same message as a missing transcript.
        if (agent == null) {
            observeUserInputErrorEvents.render(Strings.SHORTCUT_SERVICE_NO_LAST_COMMAND)
            return
        }

        agent.dispatchAction(
            action = "LAST_COMMAND_AS_SHORTCUT",
            params = buildJsonObject {
                put(previousCommandActionParamName, JsonPrimitive(previousCommand))
            },
        )
    }

    private fun getActionFromShortcutKey(shortcut: KeyCode): ShortcutAction? =
        shortcutDataDao.get().actions[shortcut]

    private fun getAgentForAction(actionName: String): String =
        // Picks the agent for actions that come without an explicit agent name
        when {
            // Checks run in order. "TAKE_SCREENSHOT" maps to the gestures agent's class name,
            // "START_TIMER" maps to "OriginTimer", and anything else, such as "OPEN_URL", maps to
            // BrowserAgent.NAME.
            actionName in setOf("TAKE_SCREENSHOT", "MISSION_CONTROL", "FREEZE_SCREEN") -> UserGesturesAgent::class.simpleName!!
            actionName.contains("TIMER") -> "OriginTimer"
            else -> BrowserAgent.NAME
        }

    private suspend fun retrieveNewData() {
        try {
            // The fetch, including all retries, runs outside the lock, so edits are not blocked
            // during the retry waits. Only the write holds the mutex.
            val newShortcutData = retrieveFromCloud()

            mutex.withLock {
                executeUpdate(newShortcutData)
            }
        } catch (e: Throwable) {
            logger.error("Failure retrieving shortcuts from cloud: ${e.message}", e)
        }
    }

    private suspend fun retrieveFromCloud(): ShortcutData {
        // A 400 response stops retrying at once. Every other throwable, including JSON decode
        // errors, is retried.
        val retryPolicy: RetryPolicy<Throwable> = {
            if (reason is ClientRequestException && (reason as ClientRequestException).response.status == HttpStatusCode.BadRequest) {
                // Unable to recover
                StopRetrying
            } else {
                ContinueRetrying
            }
        }
        // Combined with 25 attempts and a constant 10 s delay, a persistent failure waits about 24
        // × 10 s = 240 s before the last error reaches the catch in retrieveNewData.
        return retry(
            retryPolicy +
                    limitAttempts(25) + constantDelay(
                10.seconds.inWholeMilliseconds
            ),
        ) {
            // Sends a GET to the routine-service path through the shared client. It reads the body
            // as text, because decodeFromString takes a String, and decodes it into ShortcutData.
            Json.decodeFromString<ShortcutData>(
                HttpStatement(
                    nortadorRestServicesClient.getRequestBuilder(routineServiceSubUrl)
                        .apply { method = HttpMethod.Get },
                    nortadorRestServicesClient.client
                )
                    .execute()
                    .body()
            )
        }
    }

    /**
     * The flag is read under the lock. When shortcuts from the cloud are disabled, the block is
     * skipped and nothing is reported.
     */
    private suspend fun executeIfEnabled(block: () -> Unit) {
        mutex.withLock {
            if (config.applicationConfig.shortcutsFromCloudEnabled) {
                block.invoke()
            }
        }
    }

    companion object {
        /**
         * Passed to the REST client's request builder as a path relative to that client's base.
         */
        const val routineServiceSubUrl = "routine-service/routines/desktopapp"
        /**
         * Starts with a slash because it is appended directly to teacherPortalBaseUrl.
         */
        const val routineTeacherPortalSubUrl = "/tools/shortcuts"

        /**
         * The parameter name under which the previous transcript is sent with
         * LAST_COMMAND_AS_SHORTCUT.
         */
        const val previousCommandActionParamName = "utterance"
        const val routineCloudAgent = "RoutineCloudAgent"
    }
}
