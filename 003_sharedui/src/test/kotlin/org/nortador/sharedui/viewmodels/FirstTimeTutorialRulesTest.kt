package org.nortador.sharedui.viewmodels

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.LoggedIn
import org.nortador.sharedui.viewmodels.usecases.LoggedOut
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.Scheduled

/**
 * J11: when FTUEViewModel shows the first-time tutorial, what its start checks answer, and what
 * remind-me-later and completion store. The tutorial stands behind the licence, so these run with a
 * login state that carries one.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FirstTimeTutorialRulesTest {

    /**
     * An in-memory dao: update replaces the state, so after several updates only the last one is
     * held.
     */
    private val dao = object : FtueDao {
        override val state = MutableStateFlow<FtueDao.State>(Available)
        override fun update(state: FtueDao.State) { this.state.value = state }
    }
    private val login = MutableStateFlow<LoginState>(LoggedOut)
    private val dongle = MutableStateFlow(true)
    private val rendered = mutableListOf<String>()
    private var exploreOpened = 0
    /**
     * Receives the time handed to awaitTime, so a test can check when remind-me-later asked to be
     * woken.
     */
    private val reminderReached = CompletableDeferred<Instant>()

    /**
     * Built on backgroundScope so its collectors are cancelled when runTest ends. runCurrent lets
     * them take the current flow values before any assertion.
     */
    private fun kotlinx.coroutines.test.TestScope.viewModel() = FTUEViewModel(
        ftueDao = dao,
        observeDongleConnectionStateUseCase = object : ObserveDongleConnectionStateUseCase {
            override val isDongleConnected = dongle
        },
        observeLoginStateUseCase = object : ObserveLoginStateUseCase {
            override val loginState = login
            override val accessToken = MutableStateFlow<String?>(null)
            override suspend fun triggerRefreshIfNeeded() {}
        },
        observeUserInputErrorEvents = object : ObserveUserInputErrorEvents {
            override fun render(message: String) { rendered += message }
            override fun render(message: String, notificationOption: ErrorNotificationOption?) { rendered += message }
            override val events = MutableSharedFlow<Pair<String, ErrorNotificationOption?>>()
        },
        openExploreUseCase = { exploreOpened++ },
        awaitTime = object : AwaitTime {
            // After recording the time, this suspends until the scope is cancelled. The reminder
            // never comes due here, so the tutorial stays hidden once deferred.
            override suspend fun invoke(time: Instant) { reminderReached.complete(time); kotlinx.coroutines.awaitCancellation() }
        },
        viewModelScope = backgroundScope,
    ).also { runCurrent() }

    @Test
    fun `the tutorial shows once logged in with a licence and a dongle, and hides when one goes`() = runTest {
        val viewModel = viewModel()
        // Hidden while logged out, even though the dao says Available and the dongle is connected.
        assertFalse(viewModel.ftueState.value)
        login.value = LoggedIn(hasValidLicense = false); runCurrent()
        assertFalse(viewModel.ftueState.value)
        login.value = LoggedIn(hasValidLicense = true); runCurrent()
        assertTrue(viewModel.ftueState.value)
        dongle.value = false; runCurrent()
        assertFalse(viewModel.ftueState.value)
    }

    @Test
    fun `the explore button checks login, licence and dongle in that order before it starts the tutorial`() = runTest {
        // Completed and then Scheduled an hour ahead. The dao keeps only the last, so the tutorial
        // starts out deferred.
        dao.update(Completed(Instant.EPOCH))
        dao.update(Scheduled(Instant.now().plusSeconds(3600)))
        val viewModel = viewModel()
        // With no dongle, each startFtue stops at the first check that fails and renders one
        // prompt. The order of rendered therefore gives the order of the checks.
        dongle.value = false
        viewModel.startFtue()
        login.value = LoggedIn(hasValidLicense = false); viewModel.startFtue()
        login.value = LoggedIn(hasValidLicense = true); viewModel.startFtue()
        assertEquals(listOf(Strings.FTUE_LOG_IN_PROMPT, Strings.USER_WITHOUT_VALID_SUBSCRIPTION, Strings.FTUE_DONGLE_PROMPT), rendered)
        // None of the three calls passed every check, so the schedule is left as it was.
        assertIs<Scheduled>(dao.state.value)
        dongle.value = true; viewModel.startFtue(); runCurrent()
        assertEquals(Available, dao.state.value, "a scheduled tutorial can be started early")
        assertTrue(viewModel.ftueState.value)
    }

    @Test
    fun `remind me later schedules it a day ahead, completion ends it and explore opens the page`() = runTest {
        login.value = LoggedIn(hasValidLicense = true)
        val viewModel = viewModel()
        assertTrue(viewModel.ftueState.value)

        val before = Instant.now()
        viewModel.dismissFtue(remindLater = true); runCurrent()
        val scheduled = assertIs<Scheduled>(dao.state.value).date
        // The view model reads the clock between before and the second Instant.now(). Its target
        // lies between the two, each plus 24 h.
        assertTrue(scheduled >= before.plusSeconds(24 * 3600) && scheduled <= Instant.now().plusSeconds(24 * 3600))
        assertEquals(scheduled, reminderReached.await())
        assertFalse(viewModel.ftueState.value)

        viewModel.dismissFtue(remindLater = false); runCurrent()
        assertIs<Completed>(dao.state.value)
        assertFalse(viewModel.ftueState.value)
        // Once completed, the button opens the explore page instead of the tutorial, with no
        // prompt rendered.
        viewModel.startFtue()
        assertEquals(1, exploreOpened)
        assertTrue(rendered.isEmpty())
    }
}
