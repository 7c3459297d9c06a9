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

class StatusViewModelImpl(
    private val observeConnectionStateUseCase: ObserveConnectionStateUseCase,
    private val observeLoginState: ObserveLoginStateUseCase,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    private val observeBrowserExtensionConnectionStateUseCase: ObserveBrowserExtensionConnectionStateUseCase,
    private val observeAccessibilityPermissionsUseCase: ObserveAccessibilityPermissionsUseCase,
    private val observeUsbAccessUseCase: ObserveUsbAccessUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val observeRcuBatteryLevelUseCase: ObserveRcuBatteryLevelUseCase,
    private val openGetBrowserExtensionPage: OpenGetBrowserExtensionPage,
    private val openLoginPage: OpenLoginPage,
    private val openAccessibilitySettings: OpenAccessibilitySettings,
    private val observeMicrophonePermissionsStateUseCase: ObserveMicrophonePermissionsStateUseCase,
    private val observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    private val statusDiagnosticEvents: StatusDiagnosticEvents,
    viewModelScope: CoroutineScope
) :
    BaseViewModelImpl(viewModelScope),
    StatusViewModel {

    /**
     * Used for the error screen and to derive the tray icon state
     */
    private val _errorState = MutableStateFlow(
        ErrorViewState(
            hasValidConnectivity = isWifiConnected(observeConnectionStateUseCase.isConnected, observeLoginState.loginState),
            tvDongleConnected = observeDongleConnectionStateUseCase.isDongleConnected.value,
            isUserLogged = isLoggedIn(observeLoginState),
            hasValidLicense = if (!isLoggedIn(observeLoginState)) true else getHasValidLicense(observeLoginState),
            hasValidRcuBattery = !observeRcuBatteryLevelUseCase.isLowLevel.value,
            areAccessibilityPermissionsGranted = observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.value,
            isUsbAccessAvailable = observeUsbAccessUseCase.isUsbAccessAvailable.value,
            isWebServerStarted = observeWebServerStartedUseCase.webServerStatus.value.toWebServerStatus(),
            isBrowserExtensionActive = observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.value,
            hasRecordPermissions = observeMicrophonePermissionsStateUseCase.hasRecordPermissions.value
        )
    )
    override val errorState: StateFlow<ErrorViewState>
        get() = _errorState

    /**
     * No replay or buffer: emit suspends until every current subscriber receives the value, and
     * the value is dropped when there are none.
     */
    private val _avatarEvent = MutableSharedFlow<BaseAvatarEvent>()
    override val avatarEvent: SharedFlow<BaseAvatarEvent>
        get() = _avatarEvent

    private val _isMicPressed = MutableSharedFlow<Boolean>()
    override val isMicPressed: SharedFlow<Boolean>
        get() = _isMicPressed

    /**
     * Started eagerly in viewModelScope, so it tracks errorState before any subscriber arrives.
     * distinctUntilChanged stops error fields that map to the same icon from re-emitting.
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
     * The RCU collector starts here, not in startObserving, so mic presses are handled even if
     * startObserving is never called. Calling startObserving twice would duplicate every collector
     * below, but not this one.
     */
    init {
        viewModelScope.launch {
            observeRCUEventsUseCase.rcuEvents.collect {
                statusDiagnosticEvents.log(StatusDiagnosticEvents.MIC_PRESSED)
                // Emitted in its own coroutine, so the avatar event is not ordered against the
                // mic-pressed emissions below.
                emitAvatarEvent(BaseAvatarEvent.ReceiveRequest)
                // The true/false pair signals a press pulse. With no replay, a collector that
                // isn't subscribed at emit time misses both values. Each emit suspends until
                // current subscribers take it, which holds up the next RCU event.
                _isMicPressed.emit(true)
                _isMicPressed.emit(false)
            }
        }
    }

    private fun isWifiConnected(
        connected: StateFlow<Boolean>,
        userLoggedIn: StateFlow<out LoginState>
    ): Boolean {
        // Reporting connectivity as valid while logged out keeps the error screen and tray icon
        // from showing a network error before login.
        if (!isLoggedIn(userLoggedIn.value)) return true //If the user isn't logged, this check doesn't matter
        return connected.value
    }

    override fun startObserving() {
        // Observe internet connectivity
        viewModelScope.launch {
            // A Ref is needed because the collectLatest lambda reassigns this flag across
            // collections.
            val isFirstVisit = Ref.BooleanRef()
            isFirstVisit.element = true
            // Debounces connectivity changes. collectLatest cancels the pending delay when a newer
            // value arrives, so only a state that holds for the full NORTADOR_CONNECTION_ERROR_DELAY
            // reaches _errorState. The first value is skipped only while logged in; while logged
            // out every value returns early and the flag stays set.
            observeConnectionStateUseCase.isConnected.collectLatest { isConnected ->
                //Skip the first event (as it will always contain the first item filled)
                if (isFirstVisit.element && isLoggedIn(observeLoginState)) {
                    isFirstVisit.element = false
                    // Skip.
                } else {
                    //Skip if the user isn't logged
                    if (!isLoggedIn(observeLoginState)) return@collectLatest
                    // handle connection change here
                    delay(NORTADOR_CONNECTION_ERROR_DELAY)
                    // Re-reads the current value after the delay. A flap that changes and changes
                    // back within 5.5 s is cancelled by collectLatest, so the screen never shows
                    // it.
                    val latestState = observeConnectionStateUseCase.isConnected.value
                    //If it remains the same state for the whole delay, let's update it.
                    if (isConnected == latestState) {
                        _errorState.update {
                            it.copy(hasValidConnectivity = latestState)
                        }
                    }
                }
            }
        }
        // Observe dongle connect/disconnect
        viewModelScope.launch {
            observeDongleConnectionStateUseCase.isDongleConnected.collect { isConnected ->
                _errorState.update {
                    it.copy(tvDongleConnected = isConnected)
                }
            }
        }

        // Observe login events
        viewModelScope.launch {
            // Unlike the constructor, this stores getHasValidLicense even when logged out, so
            // hasValidLicense can differ from its initial value after the first emission.
            observeLoginState.loginState.collect { loginState ->
                _errorState.update {
                    it.copy(
                        isUserLogged = isLoggedIn(loginState),
                        hasValidLicense = getHasValidLicense(loginState),
                    )
                }
            }
        }

        // Observe login state together with the web server status
        viewModelScope.launch {
            // Pairing login with web server status means the login page opens again whenever the
            // server status changes while logged out, not just on logout. distinctUntilChanged
            // only drops repeats of the same pair.
            combine(
                observeLoginState.loginState,
                observeWebServerStartedUseCase.webServerStatus
            ) { loginState, webServerStatus ->
                isLoggedIn(loginState) to webServerStatus
            }
                .distinctUntilChanged()
                .collectLatest { (isLogged, _) ->
                    if (!isLogged) openLoginPage()
                }
        }

        // Keyed only on the boolean, so each login or logout is logged once, not on every
        // LoginState change.
        viewModelScope.launch {
            observeLoginState.loginState
                .map { isLoggedIn(it) }
                .distinctUntilChanged()
                .collectLatest { isLogged ->
                    if (isLogged) {
                        statusDiagnosticEvents.log(StatusDiagnosticEvents.LOGIN_SUCCESS)
                    } else {
                        statusDiagnosticEvents.log(StatusDiagnosticEvents.LOGOUT)
                    }
                }
        }

        // Observe Extension status
        viewModelScope.launch {
            val isFirstVisit = Ref.BooleanRef()
            isFirstVisit.element = true
            // Same debounce as connectivity, but the first value is always skipped whatever the
            // login state. The initial value already came from the constructor snapshot.
            observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.collectLatest { isConnected ->
                if (isFirstVisit.element) {
                    isFirstVisit.element = false
                } else {
                    // handle connection change here
                    delay(EXTENSION_CONNECTION_ERROR_DELAY)
                    val latestState =
                        observeBrowserExtensionConnectionStateUseCase.isBrowserExtensionConnected.value
                    //If it remains the same state for the whole delay, let's update it.
                    if (isConnected == latestState) {
                        _errorState.update {
                            it.copy(isBrowserExtensionActive = latestState)
                        }
                    }
                }
            }
        }

        // Observe Accessibility Permissions
        viewModelScope.launch {
            observeAccessibilityPermissionsUseCase.accessibilityPermissionsAreGranted.collect { permissionsAreGranted ->
                _errorState.update {
                    it.copy(areAccessibilityPermissionsGranted = permissionsAreGranted)
                }
            }
        }

        // Observe USB access
        viewModelScope.launch {
            observeUsbAccessUseCase.isUsbAccessAvailable.collect { isUsbAccessAvailable ->
                _errorState.update {
                    it.copy(isUsbAccessAvailable = isUsbAccessAvailable)
                }
            }
        }

        // Observe web server status
        viewModelScope.launch {
            observeWebServerStartedUseCase.webServerStatus.collect {
                _errorState.update { currentState ->
                    currentState.copy(
                        isWebServerStarted = it.toWebServerStatus()
                    )
                }
            }
        }

        // Observe record permissions
        viewModelScope.launch {
            observeMicrophonePermissionsStateUseCase.hasRecordPermissions.collect { hasRecordPermissions ->
                _errorState.update { it.copy(hasRecordPermissions = hasRecordPermissions) }
            }
        }

        // Observe RCU battery level
        viewModelScope.launch {
            observeRcuBatteryLevelUseCase.isLowLevel.collect { isLowLevel ->
                _errorState.update {
                    it.copy(hasValidRcuBattery = !isLowLevel)
                }
            }
        }
    }

    private fun emitAvatarEvent(event: BaseAvatarEvent) {
        viewModelScope.launch {
            _avatarEvent.emit(event)
        }
    }

    companion object {
        /**
         * 5 * 1000 + 500 = 5500 ms.
         */
        private const val NORTADOR_CONNECTION_ERROR_DELAY = 1000L * 5 + 500 // 5.5 seconds
        private const val EXTENSION_CONNECTION_ERROR_DELAY = 1000L * 5 + 500 // 5.5 seconds
    }


}
