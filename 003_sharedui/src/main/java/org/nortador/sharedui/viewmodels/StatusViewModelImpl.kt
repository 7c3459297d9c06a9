/*
 * Combines the readiness of many independent sources (connectivity, login and license, dongle,
 * browser extension, permissions, USB, web server, microphone and remote battery) into one
 * ErrorViewState held in a StateFlow, and derives a deduplicated tray icon state from it. The
 * initial state is a snapshot of each source's current value, taken at construction.
 * startObserving then launches one coroutine per source, and each coroutine hands values to a
 * collector or handler object built with this instance. Remote-control events are collected from
 * init and become an avatar request plus a pressed/released pulse on isMicPressed. Two extension
 * functions map the use case's web server status to the shared enum and to a user message.
 */
package org.nortador.sharedui.viewmodels

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.LoginState
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents
import org.nortador.sharedui.viewmodels.usecases.TrayIconState
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Several dependencies are internal rather than private, as are _errorState, _isMicPressed and
 * emitAvatarEvent, which makes them reachable from the rest of the module, including the handler
 * objects that startObserving constructs with this instance.
 */
class StatusViewModelImpl(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    internal val observeLoginState: ObserveLoginStateUseCase,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeBrowserExtensionConnectionStateUseCase: ObserveBrowserExtensionConnectionStateUseCase,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeUsbAccessUseCase: ObserveUsbAccessUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    internal val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    internal val openGetBrowserExtensionPage: OpenGetBrowserExtensionPage,
    internal val openLoginPage: OpenLoginPage,
    internal val openAccessibilitySettings: OpenAccessibilitySettings,
    internal val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    internal val statusDiagnosticEvents: StatusDiagnosticEvents,
    viewModelScope: CoroutineScope
) :
    BaseViewModelImpl(viewModelScope),
    StatusViewModel {

    /**
     * Used for the error screen and to derive the tray icon state
     */
    internal val _errorState = MutableStateFlow(
        ErrorViewState(
            isWifiConnected = isWifiConnected(observeConnectionStateUseCase.isConnected, observeLoginState.loginState),
            isDongleConnected = observeDongleConnectionStateUseCase.isDongleConnected.value,
            isLoggedIn = observeLoginState.isLoggedIn(),
            hasValidSubscription = if (!observeLoginState.isLoggedIn()) true else observeLoginState.getHasValidLicense(),
            isBatteryLevelEnough = !observeRcuBatteryLevelUseCase.isLowLevel.value,
            areAccessibilityPermissionsGranted = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.value,
            isUsbAccessAvailable = observeUsbAccessUseCase.isUsbAccessAvailable.value,
            webServerStatus = observeWebServerStartedUseCase.webServerStatus.value.toWebServerStatus(),
            isBrowserExtensionConnected = observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.value,
            hasRecordPermissions = observeMicrophonePermissionsStateUseCase.hasRecordPermissions.value
        )
    )
    /**
     * Returns the same instance as _errorState, exposed read-only. Its initial snapshot treats a
     * logged-out user as having both Wi-Fi and a valid subscription, so neither shows as an error
     * before login. It stores battery as the inverse of isLowLevel: isLowLevel true gives
     * isBatteryLevelEnough false.
     */
    override val errorState: StateFlow<ErrorViewState>
        get() = _errorState

    /**
     * Default MutableSharedFlow with no replay and no buffer, so an event emitted while nobody
     * collects is dropped, and emit suspends until every current subscriber has taken it.
     */
    private val _avatarEvent = MutableSharedFlow<BaseAvatarEvent>()
    override val avatarEvent: SharedFlow<BaseAvatarEvent>
        get() = _avatarEvent

    /**
     * Carries short pressed/released pulses; with no replay, a late subscriber sees only pulses
     * emitted after it subscribed.
     */
    internal val _isMicPressed = MutableSharedFlow<Boolean>()
    override val isMicPressed: SharedFlow<Boolean>
        get() = _isMicPressed

    /**
     * Must stay declared after _errorState, because this initializer reads it during construction.
     * distinctUntilChanged on the mapped value drops error-state changes that leave the tray icon
     * unchanged, and Eagerly starts collecting at once in viewModelScope, so value stays current
     * even with no subscriber.
     */
    override val trayIconState: StateFlow<TrayIconState> = errorState
        .map { it.toTrayIconState() }
        .distinctUntilChanged()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = _errorState.value.toTrayIconState()
        )

    /**
     * Runs after the property initializers above. For each remote-control event, the avatar
     * request goes through emitAvatarEvent in its own coroutine. The true and false emits happen
     * in this coroutine, each suspending until subscribers receive it, so a subscriber sees a
     * press immediately followed by a release.
     */
    init {
        viewModelScope.launch {
            observeRCUEventsUseCase.rcuEvents.collect {
                emitAvatarEvent(BaseAvatarEvent.ReceiveRequest)
                _isMicPressed.emit(true)
                _isMicPressed.emit(false)
            }
        }
    }

    /**
     * Used only for the initial snapshot and reads just the flows' current values. Example: logged
     * out and disconnected gives true; logged in and disconnected gives false.
     */
    private fun isWifiConnected(
        connected: StateFlow<Boolean>,
        userLoggedIn: StateFlow<out LoginState>
    ): Boolean {
        if (!userLoggedIn.value.isLoggedIn()) return true //If the user isn't logged, this check doesn't matter
        return connected.value
    }

    /**
     * Launches one coroutine per source in viewModelScope, and every call starts a new set.
     * Collecting a StateFlow never completes, so each coroutine runs until that scope is
     * cancelled. Until a collector receives its first value, the constructor snapshot stands for
     * that source.
     */
    override fun startObserving() {
        // Observe internet connectivity
        viewModelScope.launch {
            // A Ref is needed because the handler clears this flag across collections.
            val isFirstVisit = Ref.BooleanRef()
            isFirstVisit.element = true
            // collectLatest cancels the handler's pending delay when a newer value arrives.
            observeConnectionStateUseCase.isConnected.collectLatest(
                ConnectionStateHandler(isFirstVisit, this@StatusViewModelImpl)::invoke
            )
        }
        // Observe dongle connect/disconnect
        viewModelScope.launch {
            // The collector object is passed directly as the FlowCollector and receives this
            // instance.
            observeDongleConnectionStateUseCase.isDongleConnected.collect(DongleCollector(this@StatusViewModelImpl))
        }

        // Observe login events
        viewModelScope.launch {
            // Unlike the constructor, this stores the license flag even when logged out, so
            // hasValidSubscription can differ from its initial value after the first emission.
            observeLoginState.loginState.collect(LoginStateCollector(this@StatusViewModelImpl))
        }

        // Observe the license validity of the logged-in user
        viewModelScope.launch {
            // distinctUntilChanged means SubscriptionStatusHandler runs only when the flow's value
            // differs from the previous one.
            LicenseValidityFlow(observeLoginState.loginState)
                .distinctUntilChanged()
                .collect(SubscriptionStatusHandler(this@StatusViewModelImpl)::invoke)
        }

        // Observe login state together with the web server status
        viewModelScope.launch {
            // combine emits only after both flows have produced a value, then again whenever
            // either of them emits, pairing the two through LoginWebServerCombiner.
            combine(
                observeLoginState.loginState,
                observeWebServerStartedUseCase.webServerStatus,
                LoginWebServerCombiner()::invoke
            )
                .distinctUntilChanged()
                .collectLatest { loginAndStatus ->
                    LoginStatusHandler(this@StatusViewModelImpl)(loginAndStatus)
                    // distinctUntilChanged compares the whole combined value, so this runs again
                    // whenever the second component changes while the first stays false. For
                    // example, going from (false, Started) to (false, NotStarted) opens the login
                    // page a second time.
                    if (!loginAndStatus.first) openLoginPage()
                }
        }

        // Observe Extension status
        viewModelScope.launch {
            // This flag is separate from the connectivity one, so each collector tracks its own
            // first value.
            val isFirstVisit = Ref.BooleanRef()
            isFirstVisit.element = true
            // Same first-value wait as connectivity, applied only to a missing extension.
            observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.collectLatest(
                BrowserExtensionStatusHandler(isFirstVisit, this@StatusViewModelImpl)::invoke
            )
        }

        // Observe Accessibility Permissions
        viewModelScope.launch {
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.collect(
                AccessibilityPermissionCollector(this@StatusViewModelImpl)
            )
        }

        // Observe USB access
        viewModelScope.launch {
            observeUsbAccessUseCase.isUsbAccessAvailable.collect(UsbAccessCollector(this@StatusViewModelImpl))
        }

        // Observe web server status
        viewModelScope.launch {
            // Collected separately from the combined login flow above, so each web server status
            // value reaches both WebServerStatusCollector and LoginStatusHandler.
            observeWebServerStartedUseCase.webServerStatus.collect(WebServerStatusCollector(this@StatusViewModelImpl))
        }

        // Observe record permissions
        viewModelScope.launch {
            observeMicrophonePermissionsStateUseCase.hasRecordPermissions.collect(MicPermissionCollector(this@StatusViewModelImpl))
        }

        // Observe RCU battery level
        viewModelScope.launch {
            // isLowLevel is passed on unchanged; only the constructor snapshot inverts it into
            // isBatteryLevelEnough.
            observeRcuBatteryLevelUseCase.isLowLevel.collect(LowBatteryCollector(this@StatusViewModelImpl))
        }
    }

    /**
     * Launching lets non-suspending callers emit. The caller returns before delivery, so the emit
     * is never awaited, and with no subscriber the event is lost.
     */
    internal fun emitAvatarEvent(event: BaseAvatarEvent) {
        viewModelScope.launch {
            _avatarEvent.emit(event)
        }
    }

    companion object {
        private const val NORTADOR_CONNECTION_ERROR_DELAY = 1000L * 5 + 500 // 5.5 seconds
        private const val EXTENSION_CONNECTION_ERROR_DELAY = 1000L * 5 + 500 // 5.5 seconds
    }


}

/**
 * Exhaustive when with no else branch: adding a Status constant stops this from compiling until it
 * is mapped, rather than letting it fall through.
 */
fun ObserveWebServerStartedUseCase.Status.toWebServerStatus(): WebServerStatus =
    when(this){
        ObserveWebServerStartedUseCase.Status.Started -> WebServerStatus.Started
        ObserveWebServerStartedUseCase.Status.FailedOtherSCApp -> WebServerStatus.FailedOtherSCApp
        ObserveWebServerStartedUseCase.Status.FailedUnknown -> WebServerStatus.FailedUnknown
        ObserveWebServerStartedUseCase.Status.NotStarted -> WebServerStatus.NotStarted
    }

/**
 * Only the two failure statuses produce text from Strings; Started and NotStarted both yield an
 * empty message.
 */
fun WebServerStatus.toUserMessage(): String =
    when(this){
        WebServerStatus.Started -> ""
        WebServerStatus.FailedOtherSCApp -> Strings.WEB_SERVER_START_SC_FAILED_MESSAGE
        WebServerStatus.FailedUnknown -> Strings.WEB_SERVER_START_UNKNOWN_FAILED_MESSAGE
        WebServerStatus.NotStarted -> ""
    }
