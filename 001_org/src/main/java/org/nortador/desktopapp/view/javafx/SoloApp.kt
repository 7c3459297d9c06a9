package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.SoloDesktopApplicationBase
import org.nortador.sharedui.annotations.AnnotationsOverlayScreen
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.search.SpotlightOverlayScreen
import org.nortador.sharedui.utils.ClickEvents
import org.nortador.sharedui.utils.RecommendationEvents
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.ExtendedTimersViewModel
import org.nortador.sharedui.viewmodels.FTUEViewModel
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.StatusViewModel
import org.nortador.sharedui.viewmodels.StickyNotificationViewModel
import org.nortador.sharedui.viewmodels.ToolbarViewModel
import org.nortador.sharedui.viewmodels.WidgetViewModel
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.HideAppNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.QuitOrRestartBroadcastUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

/**
 * Exposes Koin-resolved dependencies to the UI layer. Members use one of three lookup styles: `by
 * lazy` resolves on first read, plain `get()` resolves while the instance is being constructed,
 * and the function-typed vals call `get()` again on every invocation.
 */
class SoloApp: SoloDesktopApplicationBase(), KoinComponent {
    val statusViewModel: StatusViewModel by lazy { get() }
    /**
     * Uses the "soloAvatarViewModel" qualifier; an unqualified AvatarViewModel binding would not
     * satisfy this lookup.
     */
    val avatarViewModel: AvatarViewModel by lazy { get<AvatarViewModel>(named("soloAvatarViewModel")) }
    val widgetViewModel: WidgetViewModel by lazy { get() }
    val toolbarViewModel: ToolbarViewModel by lazy { get() }
    val ftueViewModel: FTUEViewModel by lazy { get() }
    val annotationsViewModel: AnnotationsViewModel by lazy { get() }
    val spotlightViewModel: SpotlightViewModel by lazy { get() }
    val recommendationViewModel: RecommendationViewModel by lazy { get() }
    val diceViewModel: DiceViewModel by lazy { get() }
    val diceSceneProvider: DiceSceneProvider by lazy { get() }

    val stickyNotificationViewModel: StickyNotificationViewModel by lazy { get() }

    /**
     * The use case is looked up on each call rather than cached, so a factory definition yields a
     * fresh instance per login request.
     */
    val loginFunction: () -> Unit = { get<OpenLoginPage>()() }

    val currentScreenState: CurrentScreenState by lazy { get() }

    val uiHelper: UIHelper by lazy { get() }

    val getApplicationName: GetApplicationName by lazy{ get() }

    val clickEvents: ClickEvents by lazy{ get() }
    val recommendationEvents: RecommendationEvents by lazy{ get() }

    val installBrowserExtension: () -> Unit = { get<OpenGetBrowserExtensionPage>()() }
    val openAccessibilitySettings: () -> Unit = { get<OpenAccessibilitySettings>()() }
    /**
     * Resolves the permission use case each time and asks it to request record permission again.
     */
    val reRequestMicrophonePermissions:  () -> Unit = {get<ObserveMicrophonePermissionsStateUseCase>().requestRecordPermission()}

    val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase by lazy { get() }

    /**
     * Resolved once on first access; the same StateFlow instance is returned afterwards.
     */
    val localizationContextFlow: StateFlow<LocalizationContext> by lazy { get<LocalizationService>().localizationContextFlow }

    val openHelpFunction: () -> Unit = {get<OpenHelpUseCase>()()}

    /**
     * Resolved eagerly during construction, so the Koin container must already hold this
     * definition before SoloApp is instantiated, or construction throws. The same applies to every
     * plain `get()` initializer below.
     */
    val quitAppRequestUseCase = get<QuitAppRequestUseCase>()
    val quitOrRestartBroadcastUseCase : QuitOrRestartBroadcastUseCase = get<QuitOrRestartBroadcastUseCase>()

    val changeRegionUseCase: ChangeRegionUseCase = get<ChangeRegionUseCase>()
    val hideAppNotificationUseCase: HideAppNotificationUseCase = get<HideAppNotificationUseCase>()
    val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase = get<RequestAttentionNotificationUseCase>()

    /**
     * Koin's `inject()` returns a Lazy, so the screen is created only when `.value` is first read,
     * and callers must unwrap it.
     */
    val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen> = inject()

    val spotlightOverlayScreen: Lazy<SpotlightOverlayScreen> = inject()

    val observeTranscriptionModeUseCase: org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase =
        get<org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase>()
    
    val observeUserTranscriptionUseCase: org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase =
        get<org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase >()

    val extendedTimersViewModel: ExtendedTimersViewModel = get<ExtendedTimersViewModel>()

    val timersUseCase: ExtendedTimersUseCase = get<org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase>()

    /**
     * Resolved by the "viewModelScope" qualifier, so another CoroutineScope binding cannot be
     * picked up here by accident.
     */
    val viewModelScope: CoroutineScope = get<CoroutineScope>(named("viewModelScope"))

    private val remoteConfig: RemoteConfig = get()

    /**
     * Reads the remote config on every access, so the value follows config updates. It falls back
     * to false when no config is available or the flag is null.
     */
    val isAnnotationsEnabled: Boolean
        get() = remoteConfig.get()?.enableAnnotations ?: false

    /**
     * Same rule as annotations: it is re-evaluated on each read and defaults to false when the
     * config or flag is absent.
     */
    val isSpotlightEnabled: Boolean
        get() = remoteConfig.get()?.enableSpotlight ?: false

}
