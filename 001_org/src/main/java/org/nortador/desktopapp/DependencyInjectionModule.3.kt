package org.nortador.desktopapp

import java.awt.Robot
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserWebSocketRateLimiter
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.http.commands.WebSocketCommandLocator
import org.nortador.desktopapp.http.commands.action.BaseAction
import org.nortador.desktopapp.http.commands.impl.DisambiguationHandler
import org.nortador.desktopapp.http.commands.impl.KeyCombo
import org.nortador.desktopapp.http.commands.impl.LogBatch
import org.nortador.desktopapp.http.commands.impl.MessageSenderToCloud
import org.nortador.desktopapp.http.commands.impl.PlayChatTts
import org.nortador.desktopapp.http.commands.impl.SetChatContext
import org.nortador.desktopapp.http.commands.impl.SetChatMuted
import org.nortador.desktopapp.http.commands.impl.SetContext
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.state.BrowserWebSocketConnectionState
import org.nortador.desktopapp.state.BrowserWebSocketConnectionStateFlow
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.storage.FtueDao
import org.nortador.desktopapp.storage.LoggingEventDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ShortcutDataDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl

public val desktopAppModule: Module = module {
  // Constructed once and shared, so every connection dispatches through the same command list.
  single<WebSocketCommandLocator> definition@{
    // The nested handlers are built here rather than registered, so they exist only inside this
    // BaseAction. getAll() collects every definition of the bindings type that is registered by
    // the time this single is first resolved.
    val baseAction = BaseAction(listOf(
      KeyCombo(keyboardService = get(), browserSender = get()),
      DisambiguationHandler(bindings = getAll()),
    ))
    // The list order is the order the locator is given; any order-dependent matching inside it
    // follows this sequence.
    return@definition WebSocketCommandLocator(listOf(
      baseAction,
      SetContext(internalBrowserAgent = get(), agentRepository = get()),
      LogBatch(logbackService = get()),
      MessageSenderToCloud(internalBrowserAgent = get()),
      SetChatContext(chatHandler = get()),
      SetChatMuted(chatHandler = get()),
      PlayChatTts(chatHandler = get()),
    ))
  }
  single<BrowserWebSocketConnectionStateFlow> { BrowserWebSocketConnectionStateFlow() }
  single<BrowserWebSocketConnectionState> {
    // Both this type and BrowserConnectionState resolve to this one instance, so state read
    // through either type stays in step.
    BrowserWebSocketConnectionState(get(), get(), get(), get(), get(), browserSender = get())
  } bind BrowserConnectionState::class
  // Koin resolves the positional get() by the parameter's declared type; the named argument only
  // labels the first parameter and does not select a definition.
  single { BrowserWebSocketRateLimiter(browserConnectionState = get(), get()) }
  single { HttpServer(get()) }
  // Creating a java.awt.Robot throws AWTException on platforms without low-level input control and
  // HeadlessException in a headless environment; since it is a single, the error surfaces on the
  // first lookup, not at module load.
  single<Robot> { Robot() }
  // The host OS is read when this single is first resolved and then fixed for the instance's
  // lifetime.
  single { DesktopWrapperImpl(hostOs = HostOS.hostOs) }
  single { DeviceDataDaoModernImpl(get()) } bind DeviceDataDao::class
  single { TokenDataDaoModernImpl(get(), get()) } bind TokenDataDao::class
  single { LoggingEventDaoModernImpl(get()) } bind LoggingEventDao::class
  single { PersistentConfigDaoModernImpl(get()) } bind PersistentConfigDao::class
  single { FtueDaoModernImpl(get()) } bind FtueDao::class
  single { ShortcutDataDaoModernImpl(get(), get()) } bind ShortcutDataDao::class
  single { EncryptedFeatureFlagsDaoModernImpl(get()) } bind EncryptedFeatureFlagsDao::class
  single { StateHandler(get(), get(), get(), get(), get()) }
  single { ApplicationVersionMetaDataDaoModernImpl(get()) } bind ApplicationVersionMetaDataDao::class
  single { RecommendationSettingsDaoImpl(get()) } bind RecommendationSettingsDao::class
  single { FirmwareVersionMetaDataDaoModernImpl(get()) } bind FirmwareVersionMetaDataDao::class
}
