/*
 * Supplies the solo desktop application base with its view models, use cases, overlay screens and
 * action callbacks, all taken from the Koin container. Members are resolved at three different
 * times: `by lazy` properties on first read, plain `= get()` properties while SoloApp is being
 * constructed, and function-typed properties each time the callback is invoked. The overlay
 * screens are handed over as unresolved `Lazy` holders, and the two feature flags re-read remote
 * configuration on every access.
 */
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
 * KoinComponent gives this class `get` and `inject` against the global Koin context, so Koin must
 * already be started before construction, because several properties below resolve eagerly.
 */
class SoloApp: SoloDesktopApplicationBase(), KoinComponent {
    override val statusViewModel: StatusViewModel by lazy { get() }
    /**
     * Resolved by the "soloAvatarViewModel" qualifier, so a definition registered under that name
     * is required; an unqualified AvatarViewModel definition would not satisfy this lookup.
     */
    override val avatarViewModel: AvatarViewModel by lazy { get<AvatarViewModel>(named("soloAvatarViewModel")) }
    override val widgetViewModel: WidgetViewModel by lazy { get() }
    override val toolbarViewModel: ToolbarViewModel by lazy { get() }
    override val ftueViewModel: FTUEViewModel by lazy { get() }
    override val annotationsViewModel: AnnotationsViewModel by lazy { get() }
    override val spotlightViewModel: SpotlightViewModel by lazy { get() }
    override val recommendationViewModel: RecommendationViewModel by lazy { get() }
    override val diceViewModel: DiceViewModel by lazy { get() }
    override val diceSceneProvider: DiceSceneProvider by lazy { get() }

    override val stickyNotificationViewModel: StickyNotificationViewModel by lazy { get() }

    /**
     * The lambda looks up OpenLoginPage on every call and invokes it. Nothing is resolved when
     * SoloApp is built, and each call may get a new instance if the definition is a factory.
     */
    override val loginFunction: () -> Unit = { get<OpenLoginPage>()() }

    override val currentScreenState: CurrentScreenState by lazy { get() }

    override val uiHelper: UIHelper by lazy { get() }

    override val getApplicationName: GetApplicationName by lazy{ get() }

    override val clickEvents: ClickEvents by lazy{ get() }
    override val recommendationEvents: RecommendationEvents by lazy{ get() }

    override val installBrowserExtension: () -> Unit = { get<OpenGetBrowserExtensionPage>()() }
    override val openAccessibilitySettings: () -> Unit = { get<OpenAccessibilitySettings>()() }
    /**
     * Looks up the microphone permission use case at call time and asks it to request record
     * permission again.
     */
    override val reRequestMicrophonePermissions:  () -> Unit = {get<ObserveMicrophonePermissionsStateUseCase>().requestRecordPermission()}

    override val batteryLevelUseCase: ObserveRcuBatteryLevelUseCase by lazy { get() }

    /**
     * Only the flow reference is captured, on first read; later reads return that same StateFlow,
     * whose value LocalizationService keeps updating.
     */
    override val localizationContextFlow: StateFlow<LocalizationContext> by lazy { get<LocalizationService>().localizationContextFlow }

    override val openHelpFunction: () -> Unit = {get<OpenHelpUseCase>()()}

    /**
     * From here on, properties without `by lazy` call `get` in the constructor. A missing
     * definition therefore throws while SoloApp is being created, not at first use.
     */
    override val quitAppRequestUseCase = get<QuitAppRequestUseCase>()
    override val quitOrRestartBroadcastUseCase : QuitOrRestartBroadcastUseCase = get<QuitOrRestartBroadcastUseCase>()

    override val changeRegionUseCase: ChangeRegionUseCase = get<ChangeRegionUseCase>()
    override val hideAppNotificationUseCase: HideAppNotificationUseCase = get<HideAppNotificationUseCase>()
    override val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase = get<RequestAttentionNotificationUseCase>()

    /**
     * `inject` returns an unresolved Lazy. The overlay screen is created only when its `value` is
     * first read, so the base class controls when that happens.
     */
    override val annotationsOverlayScreen: Lazy<AnnotationsOverlayScreen> = inject()

    override val spotlightOverlayScreen: Lazy<SpotlightOverlayScreen> = inject()

    override val observeTranscriptionModeUseCase: org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase =
        get<org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase>()
    
    override val observeUserTranscriptionUseCase: org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase =
        get<org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase >()

    override val extendedTimersViewModel: ExtendedTimersViewModel = get<ExtendedTimersViewModel>()

    override val timersUseCase: ExtendedTimersUseCase = get<org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase>()

    /**
     * Uses the scope registered under the "viewModelScope" qualifier, not any unqualified
     * CoroutineScope definition.
     */
    override val viewModelScope: CoroutineScope = get<CoroutineScope>(named("viewModelScope"))

    /**
     * Resolved eagerly, but its contents are read only inside the flag getters below.
     */
    private val remoteConfig: RemoteConfig = get()

    /**
     * A custom getter, so the flag is recomputed on every read. When `remoteConfig.get()` returns
     * null, for example before any config is available, the safe call yields null and the elvis
     * makes the flag false.
     */
    override val isAnnotationsEnabled: Boolean
        get() = remoteConfig.get()?.enableAnnotations ?: false

    /**
     * Follows the same rule as annotations: false until a non-null config reports enableSpotlight
     * as true.
     */
    override val isSpotlightEnabled: Boolean
        get() = remoteConfig.get()?.enableSpotlight ?: false

}
