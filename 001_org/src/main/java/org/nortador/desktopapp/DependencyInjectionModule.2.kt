package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.minutes
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.auth.impl.AuthProviderImpl
import org.nortador.desktopapp.coresdk.peer.impl.PeerIdProviderImpl
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.http.CognitoHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.desktopapp.service.impl.FeatureFlagsServiceImpl
import org.nortador.desktopapp.service.impl.FeedbackServiceImpl
import org.nortador.desktopapp.service.impl.KeyboardServiceImpl
import org.nortador.desktopapp.service.impl.RCUServiceImpl
import org.nortador.desktopapp.service.impl.SearchServiceImpl
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl
import org.nortador.desktopapp.service.impl.TranscriptionModeServiceImpl
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

// Dependency injection setup
val desktopAppModule = module {
  // Solo devices use their own key mapping, every other product type uses the Nemo mapping
  single<KeyStrokeToKeyCodeMapper> {
    // The product type is read once, when this singleton is first resolved; a later change to the
    // stored product type does not swap the mapper until the container is rebuilt.
    val productType = get<PersistentConfigDao>().get().productType.getOrDefault()
    when(productType){
      ProductType.SOLO_NC48 -> SoloNativeHookKeyMapper()
      else -> NemoNativeHookKeyMapper()
    }
  }
  // Built once and shared, so every consumer resolves application directories through the same
  // instance.
  single<AppDirs> { AppDirsFactory.getInstance() }
  single<RcuButtonProviderImpl>() { RcuButtonProviderImpl()}
  single<PeerIdProviderImpl>() { PeerIdProviderImpl(get()) }
  single<AuthProviderImpl>() { AuthProviderImpl()}
  // The three unnamed get() calls resolve by the constructor's parameter types, so each of those
  // types must have a definition in a loaded module.
  single<NativeHookButtonProvider>() { NativeHookButtonProvider(get(),get(),get())}
  // Every dependent shares this one StageConfig, so the one-minute poll interval and the region
  // apply to all of them.
  single<StageConfig>() {
    StageConfig(
      pollIntervalDuration = 1.minutes,
      region = checkNotNull(get<RegionDao>().get())
    )
  }
  single<OAuth2Helper>() {
    val cfg : StageConfig = get()
    OAuth2Helper(cfg,get<HttpClient>())
  }
  single<CognitoHelper>() {
    CognitoHelper(get())
  }
  single<NortadorRestServicesClient>() {
    val httpClient: HttpClient = get()
    val stageConfig: StageConfig = get()
    NortadorRestServicesClient(httpClient, stageConfig, get())
  }
  single<KeyboardServiceImpl>() {
    // The host OS is taken from HostOS once, when the service is first resolved, not from the
    // container.
    KeyboardServiceImpl(get(), HostOS.hostOs, get())
  }
  single<ShortcutServiceImpl>() {
    // inject() passes a lazy reference that is resolved on first use rather than at construction,
    // unlike the get() calls around it.
    ShortcutServiceImpl(
      get<ShortcutDataDao>(),
      get<NortadorRestServicesClient>(),
      inject(),
      get<ObserveUserInputErrorEvents>(),
      get<DesktopWrapper>(),
      get(),
      get(),
    )
  }
  single<SearchServiceImpl>() {
    SearchServiceImpl(get())
  }
  single<FeedbackServiceImpl>() {
    FeedbackServiceImpl(get())
  }
  single<TranscriptionModeServiceImpl>() {
    TranscriptionModeServiceImpl(get<NortadorRestServicesClient>(), get<InternalBrowserAgent>(), get<StageConfig>())
  }
  single<FeatureFlagsServiceImpl> {
    FeatureFlagsServiceImpl(get())
  }
  single<DiagnosticServiceImpl>() { DiagnosticServiceImpl(
    get<ObserveConnectionStateUseCase>(), get<ObserveLoginStateUseCase>(),
    get<ObserveDongleConnectionStateUseCase>(),
    get<ObserveBrowserExtensionConnectionStateUseCase>(),
    get<ObserveAccessibilityPermissionsUseCase>(),
    get<ObserveWebServerStartedUseCase>(),
    get<ObserveMicrophonePermissionsStateUseCase>()
  )
  }
  single<RCUServiceImpl>() {
    RCUServiceImpl(
      get<USBProvider>()
    )
  }
}
