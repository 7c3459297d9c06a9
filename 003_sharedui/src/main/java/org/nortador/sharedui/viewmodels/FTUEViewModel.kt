/*
 * Decides whether the first-time user experience is shown, based on a persisted state held by
 * ftueDao. An init coroutine collects that state: while Available, it combines the login and
 * dongle flows into ftueState; Completed and Scheduled force it to false, and Scheduled waits
 * until its date before writing Available back. startFtue and dismissFtue never set ftueState
 * directly; they update ftueDao, render prompts or open explore, and the collector reacts to the
 * new state.
 */
package org.nortador.sharedui.viewmodels

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.Scheduled
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Delegating to the two observe use cases exposes loginState and isDongleConnected as members of
 * this class, which is why they are used unqualified below.
 */
class FTUEViewModel(
    private val ftueDao: FtueDao,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val openExploreUseCase: OpenExploreUseCase,
    private val awaitTime: AwaitTime = object : AwaitTime {},
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope), ObserveDongleConnectionStateUseCase by observeDongleConnectionStateUseCase, ObserveLoginStateUseCase by observeLoginStateUseCase {

    private val log = KotlinLogging.logger {}
    private val _ftueState = MutableStateFlow(false)
    val ftueState = _ftueState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels the branch for the previous state when a new one arrives,
            // stopping an inner combine collection or a pending awaitTime for an older schedule.
            ftueDao.state.collectLatest {
                when (it) {
                    Available -> {
                        log.info { "FTUE available, awaiting conditions..." }
                        // The result is true only while the user is logged in, has a valid license
                        // and has a dongle connected, and it is recomputed whenever either flow
                        // emits.
                        combine(
                            loginState,
                            isDongleConnected) { loginState, dongleConnected ->
                            loginState.isLoggedIn() && loginState.getHasValidLicense() && dongleConnected
                        }.collectLatest { show ->
                            log.info { "FTUE conditions met? $show" }
                            _ftueState.update { show }
                        }
                    }
                    is Completed -> {
                        log.info { "FTUE completed on ${it.date}" }
                        _ftueState.update { false }
                    }
                    is Scheduled -> {
                        log.info { "FTUE scheduled for ${it.date} ..." }
                        _ftueState.update { false }
                        // Suspends until the scheduled date, then offers the FTUE again
                        awaitTime(it.date)
                        log.info { "FTUE launching on schedule" }
                        // Writing Available makes the outer collector switch to the branch that
                        // watches login and dongle conditions.
                        ftueDao.update(Available)
                    }
                }
            }
        }
    }

    fun startFtue() {
        log.info { "Request to start FTUE ..." }
        when (ftueDao.state.value) {
            Available, is Scheduled -> {
                // Checks run in order: login, then license, then dongle, and only the first
                // failure is rendered. If all pass, a Scheduled state is replaced with Available,
                // which cancels its pending wait.
                when {
                    !loginState.value.isLoggedIn() -> observeUserInputErrorEvents.render(Strings.FTUE_LOG_IN_PROMPT)

                    !loginState.value.getHasValidLicense() -> observeUserInputErrorEvents.render(Strings.USER_WITHOUT_VALID_SUBSCRIPTION)

                    !isDongleConnected.value -> observeUserInputErrorEvents.render(Strings.FTUE_DONGLE_PROMPT)

                    else -> ftueDao.update(Available)
                }
            }
            is Completed -> {
                log.info { "FTUE completed, launching explore site..." }
                openExploreUseCase()
            }
        }
    }

    fun dismissFtue(remindLater: Boolean) {
        log.info { "Request to dismiss FTUE, with reminder? $remindLater ..." }
        when {
            // Dismissing at noon with a reminder schedules the next offer for noon the following
            // day. Otherwise the state becomes Completed, and startFtue then opens explore
            // instead.
            remindLater -> ftueDao.update(Scheduled(Instant.now().plus(Duration.ofDays(1))))
            else -> ftueDao.update(Completed(Instant.now()))
        }
    }
}
