package org.nortador.desktopapp

import org.koin.dsl.module
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

private val usbSdk = module {
    // Koin resolves these dependencies lazily, so the order of bindings within or across modules
    // does not matter. Each one must still be bound somewhere before the first get.
    single<USBProvider> {
        USBProviderImpl(
            peerIdProvider = get(),
            deviceDataDao = get(),
            installer = get(),
            deviceRegistry = get(),
            hidVendorEventsController = get(),
            dataPlatformEvents = get(),
        )
    }
    // This reuses the property of the single USBProvider instead of building a new provider, so
    // both info providers share that provider's state. Resolving either one also constructs the
    // provider and all its dependencies.
    single<USBStaticRemoteInfoProvider> { get<USBProvider>().usbStaticRemoteInfoProvider }
    single<USBRemoteInfoProvider> { get<USBProvider>().usbRemoteInfoProvider }
    single<NortadorDeviceRegistry> { NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig) }
    single<USBDriverInstaller> {
        // The host OS is checked only once, on first resolution, because the installer is a
        // single.
        when (HostOS.hostOs) {
            OS.WINDOWS -> WindowsUSBDriverInstaller()
            else -> DefaultUSBDriverInstaller()
        }
    }
}

private val keyEventsSdk = module {
    single<LongPressService> { LongPressService() }
    // getAll gathers every DesktopAppAgent binding across all loaded modules when this is first
    // resolved. Agents bound after that point are not seen by this cached instance, and with no
    // bindings the list is empty.
    single {
        KeyCodesHandlerCache(agents = getAll<DesktopAppAgent>(), remoteConfig = get<RemoteConfig>())
    }
    single {
        KeyEventProcessorImpl(
            rcuButtonProvider = get(),
            keyCodesHandlerCache = get(),
            agentRepository = get(),
            userGesturesAgent = get<UserGesturesAgent>(),
            feedbackAgent = get<FeedbackAgent>(),
            peerIdProvider = get(),
            deviceDataDao = get(),
            longPressService = get<LongPressService>()
        )
    }
}

private val hidVendorEventsSdk = module {
    // Resolution fails unless some loaded module binds a KeyEventDispatcher.
    single { HidVendorEventsProcessor(keyEventDispatcher = get<KeyEventDispatcher>()) }
    single<HidVendorEventsController> {
        HidVendorEventsController(
            stbPeerIdProvider = get(),
            deviceRegistry = get(),
            deviceDataDao = get(),
            processor = get<HidVendorEventsProcessor>()
        )
    }
}

private val nortadorRestClient = module {
    // Registered as a factory, so each lookup builds a new lambda. The token is awaited on every
    // request, so a request suspends until an access token is available, and a refreshed token is
    // picked up without rebuilding the client.
    factory<suspend (RequestBuilder) -> Unit> {
        val loginState: ObserveLoginStateUseCase = get()
        val stageConfig: StageConfig = get()

        // Adds the bearer token and the cloud base URL to each outgoing request.
        val requestAction: suspend (RequestBuilder) -> Unit = { builder ->
            val accessToken = loginState.awaitAccessToken()
            builder.addHeader("authorization", "Bearer $accessToken")
            builder.url(stageConfig.environmentConfig.cloudUrl)
        }
        requestAction
    }
}

private val chat = module {
    single<QuestionRequestIds> { QuestionRequestIds() }
    // The recorder receives the same QuestionRequestIds singleton as everything else that resolves
    // it, so the ids it records are visible to those consumers.
    single<QuestionRequestIdRecorder> { QuestionRequestIdRecorder(questionRequestIds = get()) }
    single<ChatAgent> {
        ChatAgent(
            stageConfig = get(),
            serverApplicationService = get(),
            browserConnectionState = get(),
            browserSender = get(),
            nortadorRestServicesClient = get(),
            textToSpeechPlayer = get(),
            dataPlatformEvents = get()
        )
    }
}
