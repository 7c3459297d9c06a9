/*
 * Presents an avatar state held by a state manager and feeds that manager events from many
 * sources. On construction it starts one coroutine per input stream, and each hands its values to
 * a collector or observer that is given this view model. UI callbacks map to fixed events, and all
 * of them reach the manager through onAvatarEvent. It also turns a successful screen capture
 * result into a spotlight event that carries three tappable actions.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureEvent
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Constructor parameters come in three kinds: private vals are used only here, internal vals can
 * also be read by other code in the module, and plain parameters are used only while init runs, so
 * they are not kept as fields.
 */
class AvatarViewModelImpl(
    private val observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val observeListeningUseCase: ObserveListeningUseCase,
    private val observeCoreRenderRequestUseCase: ObserveCoreRenderRequestsUseCase,
    private val observeTextToSpeechRequestUseCase: ObserveTextToSpeechRequestUseCase,
    private val observeFeedbackUseCase: ObserveFeedbackUseCase,
    private val observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    private val accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    private val observeRestartErrorUseCase: ObserveRestartErrorUseCase,
    private val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCase,
    internal val observeLoginState: ObserveLoginStateUseCase,
    internal val playChimeUseCase: PlayChimeUseCase,
    internal val duckUseCase: DuckUseCase,
    private val openLoginPage: OpenLoginPage,
    internal val openInstallDriver: OpenInstallDriver,
    internal val showChangeRegionUseCase: ChangeRegionUseCase,
    private val restartAppFunction: () -> Unit,
    private val avatarStateManager: BaseAvatarStateManager,
    internal val defaultRenderConfirmationUseCase: DefaultRenderConfirmationUseCase,
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    observeLocalServerErrors: ObserveLocalServerErrors,
    observeTranscriptionRenderUseCase: ObserveTranscriptionRenderUseCase,
    observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val screenCaptureUseCase: ScreenCaptureUseCase,
    internal val copyScreenCaptureText: CopyScreenCaptureText,
    internal val openScreenCaptureSearch: OpenScreenCaptureSearch,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope), AvatarViewModel {

    // The getter returns the manager's flow on each read, so the view model keeps no state copy of
    // its own and the manager owns the state.
    override val avatarState: StateFlow<AvatarStateData>
        get() = avatarStateManager.avatarStateData

    // Every stream gets its own launch, so a collector that suspends for a long time does not hold
    // up the others. All of them are children of viewModelScope and stop when that scope is
    // cancelled.
    init {
        viewModelScope.launch {
            observeAvatarUpdates(applicationUpdatedUseCase, this@AvatarViewModelImpl, statusDiagnosticEvents)
        }

        viewModelScope.launch {
            UpdateAvailableObserver(applicationUpdateAvailableUseCase, this@AvatarViewModelImpl, statusDiagnosticEvents).observe()
        }

        viewModelScope.launch {
            FirmwareUpdateObserver(firmwareUpdatedUseCase, this@AvatarViewModelImpl, statusDiagnosticEvents).observe()
        }

        viewModelScope.launch {
            observeUserTranscriptionUseCase.userTranscription.collect(
                UserTranscriptionCollector(this@AvatarViewModelImpl)
            )
        }

        // distinctUntilChanged drops repeats in a row, so an input of true, true, false reaches
        // the collector as true, false.
        viewModelScope.launch {
            observeListeningUseCase.isListening.distinctUntilChanged().collect(
                ListeningStateCollector(this@AvatarViewModelImpl)
            )
        }

        viewModelScope.launch {
            // Both events are built once, before collecting starts, and the collector reuses the
            // same instances for every value.
            val ignoredButtonPressedLoggedOut = SoloAvatarEvent.IgnoredButtonPressedLoggedOut(openLoginPage)
            val ignoredButtonPressedInvalidSubscription = SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription
            // Like the listening stream, consecutive equal values here are passed to the collector
            // only once.
            observeRCUEventsUseCase.rcuEvents.distinctUntilChanged().collect(
                RcuEventCollector(
                    this@AvatarViewModelImpl,
                    ignoredButtonPressedLoggedOut,
                    ignoredButtonPressedInvalidSubscription
                )
            )
        }

        viewModelScope.launch {
            observeTextToSpeechRequestUseCase.textToSpeechRequests.collect(
                TextToSpeechCollector(this@AvatarViewModelImpl)
            )
        }

        viewModelScope.launch {
            observeFeedbackUseCase.feedbackEvents.collect(
                FeedbackCollector(this@AvatarViewModelImpl)
            )
        }

        viewModelScope.launch {
            observeUserInputErrorEvents.events.collect(
                CloudErrorCollector(this@AvatarViewModelImpl)
            )
        }

        // Here this is the scope of the launched coroutine, not viewModelScope, so any work the
        // collector starts in it is a child of this collecting job.
        viewModelScope.launch {
            observeCoreRenderRequestUseCase.coreRenderRequests.collect(
                RenderCollector(this@AvatarViewModelImpl, this)
            )
        }

        viewModelScope.launch {
            // Unlike the render and screen capture collectors, this call is given viewModelScope
            // itself rather than the scope of its own coroutine.
            observeRcuConnectionCheck(observeRCUConnectionCheckUseCase, viewModelScope, this@AvatarViewModelImpl)
        }

        viewModelScope.launch {
            // The event is built once and captured by the lambda below, so every failed restart
            // posts this same instance.
            val accessibilityPermissionsRestartFailed = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(true,true)
            accessibilityPermissionsRestartReminderUseCase.notifyUserAccessibilityPermissionsRestartReminder.collect(
                AccessibilityPermissionsRestartReminderCollector(this@AvatarViewModelImpl,
                    SoloAvatarEvent.AccessibilityPermissionsRestartReminder(true,false) {
                        // If the restart fails, show the reminder in its error state
                        kotlin.runCatching {
                            // runCatching catches any Throwable thrown by the restart function, so
                            // a failure becomes an avatar event and does not cancel this
                            // collecting coroutine.
                            restartAppFunction()
                        }.onFailure {
                            this@AvatarViewModelImpl.onAvatarEvent(accessibilityPermissionsRestartFailed)
                        }
                    } ,
                    SoloAvatarEvent.AccessibilityPermissionsRestartReminder(false,false)
                )
            )
        }

        viewModelScope.launch {
            observeRestartErrorUseCase.notifyRestartError.collect(
                RestartErrorMessageCollector(this@AvatarViewModelImpl)
            )
        }

        viewModelScope.launch {
            observeMacOsStartupItemNotificationUseCase.isShown.collect(
                MacOsStartupItemMessageCollector(this@AvatarViewModelImpl)
            )
        }

        viewModelScope.launch {
            collectLocalServerErrors(observeLocalServerErrors, this@AvatarViewModelImpl)
        }

        viewModelScope.launch {
            // The render handler is given the transcription mode use case as well, so each
            // message's display time follows the current mode.
            observeTranscriptionRender(
                observeTranscriptionRenderUseCase,
                this@AvatarViewModelImpl,
                observeTranscriptionModeUseCase
            )
        }
        // This coroutine and the one above both use observeTranscriptionRenderUseCase, so the same
        // use case feeds two observers.
        viewModelScope.launch {
            TranscriptionErrorsObserver(observeTranscriptionRenderUseCase, this@AvatarViewModelImpl).observe()
        }

        // As with rendering, the collector gets the launched coroutine's scope, and that scope can
        // then be passed to getSpotlightResponseReceivedEvent.
        viewModelScope.launch {
            screenCaptureUseCase.getScreenCaptureEvent().collect(
                ScreenCaptureEventCollector(this@AvatarViewModelImpl, this)
            )
        }
    }

    // Requires a SuccessText or SuccessImage event and throws IllegalArgumentException for any
    // other kind. Each action starts its work in the given scope only when it is tapped.
    internal fun getSpotlightResponseReceivedEvent(
        scope: CoroutineScope,
        screenCaptureResult: ScreenCaptureEvent
    ): BaseAvatarEvent.SpotlightResponseReceived {
        // For SuccessText the transcription is used, and the description only if the transcription
        // is null. For example, transcription null and description "x" gives "x". SuccessImage
        // always uses its description.
        val (transcription, url, requestId) =
            when (screenCaptureResult) {
                is ScreenCaptureEvent.SuccessText -> Triple(
                    screenCaptureResult.transcription ?: screenCaptureResult.description,
                    screenCaptureResult.url,
                    screenCaptureResult.requestId
                )
                is ScreenCaptureEvent.SuccessImage -> Triple(
                    screenCaptureResult.description,
                    screenCaptureResult.url,
                    screenCaptureResult.requestId
                )
                else -> throw IllegalArgumentException()
            }

        // Only the two success kinds get this far, so the else branch covers just SuccessImage.
        val copyLabel = when (screenCaptureResult) {
            is ScreenCaptureEvent.SuccessText -> Strings.SCREEN_CAPTURE_COPY_TRANSCRIPTION
            else -> Strings.SCREEN_CAPTURE_COPY_DESCRIPTION
        }
        // Line breaks show as spaces only in the displayed response, so "a\nb" shows as "a b"; the
        // copy action still receives the untouched text with its line breaks.
        val result = transcription.replace("\n", " ")

        // The list order is search, copy, close.
        val disambiguationItems = listOf(
            DisambiguationItem(Strings.SCREEN_CAPTURE_SEARCH) {
                // When url is null, the launched coroutine does nothing, so the search action has
                // no effect.
                scope.launch {
                    url?.let { openScreenCaptureSearch(it) }
                }
            },
            DisambiguationItem(copyLabel) {
                scope.launch {
                    copyScreenCaptureText(transcription)
                }
            },
            DisambiguationItem(Strings.SUPPORT_CLOSE) {
                scope.launch {
                    // This goes straight to the manager instead of through onAvatarEvent, which
                    // does the same thing.
                    with(avatarStateManager) {
                        onEvent(BaseAvatarEvent.DisambiguationSwipeEscaped)
                    }
                }
            }
        )

        return BaseAvatarEvent.SpotlightResponseReceived(
            transcription = result,
            disambiguationList = disambiguationItems,
            requestId = requestId,
        )
    }

    // A single entry point for passing events to the state manager. The UI callbacks below and the
    // accessibility restart handler all use it.
    override fun onAvatarEvent(event: BaseAvatarEvent) {
        with(avatarStateManager) {
            onEvent(event)
        }
    }

    override fun onDisambiguationEscapeClick() {
        onAvatarEvent(BaseAvatarEvent.BackButtonPressed)
    }

    override fun onXioBallClick() {
        onAvatarEvent(BaseAvatarEvent.XioBallPressed)
    }

    // errorId is passed through as it is, so the manager decides which shown error to clear.
    override fun onErrorCloseClicked(errorId: Long) {
        onAvatarEvent(BaseAvatarEvent.ClearErrorIdRequestReceived(errorId))
    }
}
