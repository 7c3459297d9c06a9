package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.DuckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.HideAppNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveBrowserExtensionConnectivityUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveRestartErrorUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUsbAccessUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenChatBotUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.QuitAppRequestUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.RequestAttentionNotificationUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.SoloAvatarStateManager
import org.nortador.sharedui.fxviews.widget.ExtendedTimerContainerPaneFactory
import org.nortador.sharedui.search.CaptureProcessor
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AnnotationsViewModelImpl
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModelImpl
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StatusViewModelImpl
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUsbAccessUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

/**
 * The UI module: the view models SoloApp asks for, the overlay screens, and the use cases the UI
 * reaches through view.javafx.adapters. Loaded with desktopAppModule, whose singles it uses.
 */
val soloAppUiModule = module(createdAtStart = false) {
    // One scope for every view model; it runs on the JavaFX thread, and a failing child does not
    // cancel the others.
    single<CoroutineScope>(named("viewModelScope")) { CoroutineScope(SupervisorJob() + Dispatchers.JavaFx) }

    // bind also registers this single under BaseAvatarStateManager, so asking for either type
    // returns the same manager. Its coroutines run in the shared view model scope on the JavaFX
    // thread.
    single { SoloAvatarStateManager(get(named("viewModelScope"))) } bind BaseAvatarStateManager::class
    // Takes the shared scope, so its coroutines run on the JavaFX thread.
    single { CurrentScreenState(get(named("viewModelScope")), get()) }
    // One instance: the avatar and sticky notification view models both inject it, so they work on
    // the same object.
    single { DefaultRenderConfirmationUseCase() }

    // View models
    single<StatusViewModel> {
        // With createdAtStart off, this and the other singles are built when first requested; a
        // get() without a matching binding throws then, not when the module loads. Most bindings
        // come from desktopAppModule, which must be loaded alongside.
        StatusViewModelImpl(
            observeConnectionStateUseCase = get(),
            observeLoginState = get(),
            observeDongleConnectionStateUseCase = get(),
            observeBrowserExtensionConnectionStateUseCase = get(),
            observeAccessibilityPermissionsUseCase = get(),
            observeUsbAccessUseCase = get(),
            observeWebServerStartedUseCase = get(),
            observeRcuBatteryLevelUseCase = get(),
            openGetBrowserExtensionPage = get(),
            openLoginPage = get(),
            openAccessibilitySettings = get(),
            observeMicrophonePermissionsStateUseCase = get(),
            observeRCUEventsUseCase = get(),
            statusDiagnosticEvents = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }
    // Registered under a qualifier, so only a lookup with named("soloAvatarViewModel") finds it; a
    // plain AvatarViewModel lookup fails.
    single<AvatarViewModel>(named("soloAvatarViewModel")) {
        AvatarViewModelImpl(
            observeUserTranscriptionUseCase = get(),
            observeRCUEventsUseCase = get(),
            observeListeningUseCase = get(),
            observeCoreRenderRequestUseCase = get(),
            observeTextToSpeechRequestUseCase = get(),
            observeFeedbackUseCase = get(),
            observeUserInputErrorEvents = get(),
            accessibilityPermissionsRestartReminderUseCase = get(),
            observeRestartErrorUseCase = get(),
            observeMacOsStartupItemNotificationUseCase = get(),
            observeLoginState = get(),
            playChimeUseCase = get(),
            duckUseCase = get(),
            openLoginPage = get(),
            openInstallDriver = get(),
            showChangeRegionUseCase = get(),
            // Restarting from the avatar goes through the same restart function as the menu.
            restartAppFunction = { get<RestartFunction>().execute() },
            avatarStateManager = get(),
            defaultRenderConfirmationUseCase = get(),
            applicationUpdatedUseCase = get(),
            applicationUpdateAvailableUseCase = get(),
            observeRCUConnectionCheckUseCase = get(),
            firmwareUpdatedUseCase = get(),
            statusDiagnosticEvents = get(),
            observeLocalServerErrors = get(),
            observeTranscriptionRenderUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            copyScreenCaptureText = get(),
            openScreenCaptureSearch = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }
    // Arguments are positional, so any change in the constructor's parameter order must be
    // mirrored here.
    single {
        // Toolbar clicks closer together than half a second count as one.
        WidgetViewModel(get(), get(), get(), Debouncer(500), get(), get(named("viewModelScope")))
    }
    // The localization flow is pulled from the LocalizationService single, so that service must be
    // bound even though the toolbar never receives it.
    single<ToolbarViewModel> {
        ToolbarViewModelImpl(
            openChatBotUseCase = get(),
            openHelpUseCase = get(),
            buzzRemoteUseCase = get(),
            observeLoginStateUseCase = get(),
            observeWebServerStartedUseCase = get(),
            openLoginPage = get(),
            openLogoutPage = get(),
            openTeacherToolkitPage = get(),
            openTermsAndConditionsPage = get(),
            openPrivacyPolicyPage = get(),
            openDiagnosticPage = get(),
            openSupportInformationPage = get(),
            quitAppRequestUseCase = get(),
            changeRegionUseCase = get(),
            localizationContextFlow = get<LocalizationService>().localizationContextFlow,
            viewModelScope = get(named("viewModelScope")),
        )
    }
    single {
        FTUEViewModel(
            ftueDao = get(),
            observeDongleConnectionStateUseCase = get(),
            observeLoginStateUseCase = get(),
            observeUserInputErrorEvents = get(),
            openExploreUseCase = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }
    // These four take positional arguments; the last is always the shared JavaFX scope, and
    // DiceViewModel needs nothing else.
    single<AnnotationsViewModel> { AnnotationsViewModelImpl(get(), get(named("viewModelScope"))) }
    single<SpotlightViewModel> { SpotlightViewModelImpl(get(), get(named("viewModelScope"))) }
    single { RecommendationViewModel(get(), get(named("viewModelScope"))) }
    single { DiceViewModel(get(named("viewModelScope"))) }
    single {
        // Shares the default render confirmation, chime, firmware updated and diagnostic event
        // singles with the avatar view model, so both see the same instances.
        StickyNotificationViewModel(
            observeReminderUseCase = get(),
            openReminderLink = get(),
            defaultRenderConfirmationUseCase = get(),
            playChimeUseCase = get(),
            observeTranscriptionModeUseCase = get(),
            screenCaptureUseCase = get(),
            openScreenCaptureSettings = get(),
            viewModelScope = get(named("viewModelScope")),
            firmwareUpdatedUseCase = get(),
            statusDiagnosticEvents = get(),
        )
    }
    single {
        // Gets the same scope and localization flow as the view models; ExtendedTimersViewModel
        // then receives this one factory.
        ExtendedTimerContainerPaneFactory(get(named("viewModelScope")), get<LocalizationService>().localizationContextFlow)
    }
    single {
        ExtendedTimersViewModel(
            timersUseCase = get(),
            extendedTimerContainerPaneFactory = get(),
            getApplicationScreen = get(),
            extendedTimersUi = get(),
            viewModelScope = get(named("viewModelScope")),
        )
    }

    // Overlay screens; they are JavaFX stages, built on first use from the JavaFX thread.
    single { AnnotationsOverlayScreen(get(), get(), HostOS.hostOs.isWindows()) }
    single { CaptureProcessor(get(), get(), get()) }
    // HostOS is queried when the single is first built, so the Windows flag stays fixed for the
    // screen's lifetime; the same holds for AnnotationsOverlayScreen.
    single { SpotlightOverlayScreen(get(), get(), get(), get(), get(), HostOS.hostOs.isWindows()) }

    // Use cases and their adapters
    single { AccessibilityPermissionsRestartReminderUseCaseImpl() } bind AccessibilityPermissionsRestartReminderUseCase::class
    // Each use case is registered under its class and, through bind, under its sharedui interface;
    // both lookups return the same instance that the view models' get() calls receive.
    single { ApplicationUpdateAvaliableUseCaseImpl(get()) } bind ApplicationUpdateAvailableUseCase::class
    single { ApplicationUpdatedUseCaseImpl(get()) } bind ApplicationUpdatedUseCase::class
    single { BuzzRemoteUseCaseImpl(get(), get()) } bind BuzzRemoteUseCase::class
    single { ChangeRegionUseCaseImpl(get(), get(), get()) } bind ChangeRegionUseCase::class
    // Gets the view model scope, so the volume restore it launches runs on the JavaFX thread and
    // lives as long as that scope.
    single { DuckUseCaseImpl(get(), get(), get(named("viewModelScope"))) } bind DuckUseCase::class
    single { FirmwareUpdatedUseCaseImpl(get(), get(), get()) } bind FirmwareUpdatedUseCase::class
    // No constructor arguments; every view model that injects it shares this one single.
    single { HideAppNotificationUseCaseImpl() } bind HideAppNotificationUseCase::class
    // The class name says Connectivity, but it is registered under
    // ObserveBrowserExtensionConnectionStateUseCase.
    single { ObserveBrowserExtensionConnectivityUseCaseImpl(get()) } bind ObserveBrowserExtensionConnectionStateUseCase::class
    // SetMacOsStartupItemOneShotHook must update this same single for the avatar view model to see
    // the notice.
    single { ObserveMacOsStartupItemNotificationUseCaseImpl() } bind ObserveMacOsStartupItemNotificationUseCase::class
    single { ObserveRCUConnectionCheckUseCaseImpl(get()) } bind ObserveRCUConnectionCheckUseCase::class
    single { ObserveRestartErrorUseCaseImpl() } bind ObserveRestartErrorUseCase::class
    single { ObserveUsbAccessUseCaseImpl() } bind ObserveUsbAccessUseCase::class
    single { ObserveWebServerStartedUseCaseImpl() } bind ObserveWebServerStartedUseCase::class
    // Also receives the shared JavaFX view model scope.
    single { OpenChatBotUseCaseImpl(get(), get(named("viewModelScope"))) } bind OpenChatBotUseCase::class
    single { OpenExploreUseCaseImpl(get(), get()) } bind OpenExploreUseCase::class
    single { OpenHelpUseCaseImpl(get(), get()) } bind OpenHelpUseCase::class
    single { QuitAppRequestUseCaseImpl() } bind QuitAppRequestUseCase::class
    single { RequestAttentionNotificationUseCaseImpl() } bind RequestAttentionNotificationUseCase::class
    single { UsageRecommendationUseCaseImpl(get()) } bind UsageRecommendationUseCase::class
}
