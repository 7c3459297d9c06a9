package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.utils.ButtonId
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.getHasValidLicense
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class ToolbarViewModelImpl(
    private val openChatBotUseCase: OpenChatBotUseCase,
    private val openHelpUseCase: OpenHelpUseCase,
    private val buzzRemoteUseCase: BuzzRemoteUseCase,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val openLoginPage: OpenLoginPage,
    private val openLogoutPage: OpenLogoutPage,
    private val openTeacherToolkitPage: OpenTeacherToolkitPage,
    private val openTermsAndConditionsPage: OpenTermsAndConditionsPage,
    private val openPrivacyPolicyPage: OpenPrivacyPolicyPage,
    private val openDiagnosticPage: OpenDiagnosticPage,
    private val openSupportInformationPage: OpenSupportInformationPage,
    private val quitAppRequestUseCase: QuitAppRequestUseCase,
    private val changeRegionUseCase: ChangeRegionUseCase,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope), ToolbarViewModel {

    /**
     * Seeded from the current login state so collectors see a complete state before the combined
     * flow first emits.
     */
    internal val _toolbarState = MutableStateFlow(
        ToolbarViewState(
            createToolbarMenuItems(), observeLoginStateUseCase.isLoggedIn(), observeLoginStateUseCase.getHasValidLicense()
        )
    )

    override val toolbarState: StateFlow<ToolbarViewState> = _toolbarState

    init {
        viewModelScope.launch {
            // Any change in login state, web-server status or localization context rebuilds the
            // whole menu, so labels and the login item's enabled flag follow those sources;
            // distinctUntilChanged drops repeats that compare equal as data-class values.
            combine(
                observeLoginStateUseCase.loginState,
                observeWebServerStartedUseCase.webServerStatus,
                localizationContextFlow,
                transform = { loginState, webServerStatus, localizationContext ->
                    ToolbarCombinedFlowItem(
                        loginState.isLoggedIn(),
                        loginState.getHasValidLicense(),
                        webServerStatus,
                        localizationContext
                    )
                }).distinctUntilChanged().collect { item ->
                val isLoggedIn = item.loginState
                val hasValidLicense = item.hasValidLicense

                _toolbarState.update {
                    // createToolbarMenuItems reads the current login and web-server values itself
                    // rather than taking them from item, so the menu reflects whatever those
                    // sources hold at the moment of this update.
                    it.copy(createToolbarMenuItems(), isLoggedIn, hasValidLicense)
                }
            }
        }
    }

    /**
     * Carries webServerStatus and localizationContext only so that their changes count toward
     * distinctUntilChanged; the collector itself reads just loginState and hasValidLicense.
     */
    data class ToolbarCombinedFlowItem(
        val loginState:Boolean,
        val hasValidLicense: Boolean,
        val webServerStatus: ObserveWebServerStartedUseCase.Status,
        val localizationContext: LocalizationContext
    )

    override fun openChatBot() {
        openChatBotUseCase.invoke()
    }

    override fun openHelp() {
        openHelpUseCase.invoke()
    }

    override fun buzzRemote() {
        buzzRemoteUseCase.invoke()
    }

    override fun openTeacherToolkit() {
        openTeacherToolkitPage.invoke()
    }

    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        item.onClick.invoke()
    }

    /**
     * Order here is the order the popup shows. Each item carries its own click action, and
     * onToolbarMenuItemClicked only invokes it.
     */
    private fun createToolbarMenuItems() = listOf(
        ToolbarPopupMenuItem(
            id = ButtonId.LOGIN_LOGOUT,
            title = getLoginLogoutMessage(observeLoginStateUseCase.isLoggedIn()),
            disabled = observeWebServerStartedUseCase.webServerStatus.value != ObserveWebServerStartedUseCase.Status.Started
        ) {
            // Login state is read again when the item is clicked, not when the list is built, so
            // the action matches the current state even if the label is stale.
            getLoginLogoutAction(observeLoginStateUseCase.isLoggedIn()).invoke()
        },
        ToolbarPopupMenuItem(id = ButtonId.QUIT, title = Strings.QUIT) {
            quitAppRequestUseCase.invoke()
        },
        ToolbarPopupMenuItem(id = ButtonId.CHANGE_REGION, title = Strings.CHANGE_REGION) {
            changeRegionUseCase.showChangeRegionFlow()
        },
        ToolbarPopupMenuItem(id = ButtonId.TERMS_AND_CONDITIONS, title = Strings.TERMS_AND_CONDITIONS) {
            openTermsAndConditionsPage.invoke()
        },
        ToolbarPopupMenuItem(id = ButtonId.PRIVACY_POLICY, title = Strings.PRIVACY_POLICY) {
            openPrivacyPolicyPage.invoke()
        },
        ToolbarPopupMenuItem(id = ButtonId.DIAGNOSTIC, title = Strings.DIAGNOSTIC) {
            openDiagnosticPage.invoke()
        },
        ToolbarPopupMenuItem(id = ButtonId.SUPPORT_INFORMATION, title = Strings.SUPPORT_INFORMATION) {
            openSupportInformationPage.invoke()
        }

    )

    /**
     * The label flips with login state: logged in shows LOG_OUT, otherwise LOG_IN.
     */
    private fun getLoginLogoutMessage(userIsLoggedIn: Boolean) = if (userIsLoggedIn) {
        Strings.LOG_OUT
    } else {
        Strings.LOG_IN
    }

    /**
     * Returns a lambda instead of calling directly so the caller decides when to run it; logout
     * always passes changeRegion as false.
     */
    private fun getLoginLogoutAction(userIsLoggedIn: Boolean): () -> Unit = if (userIsLoggedIn) {
        { openLogoutPage.invoke(changeRegion = false) }
    } else {
        { openLoginPage.invoke() }
    }
}
