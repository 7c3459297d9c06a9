package org.nortador.desktopapp

import java.awt.GraphicsDevice
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.time.Duration
import kotlin.time.TimeSource
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.dsl.module
import org.koin.test.verify.verify
import org.nortador.dataplatform.EventTracker
import org.nortador.desktopapp.config.AppEnvironment
import org.nortador.desktopapp.coresdk.rcu.impl.HookRegister
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.texttospeech.TextToSpeechCache
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.utils.Debouncer
import org.nortador.sharedui.viewmodels.AwaitTime
import org.nortador.sharedui.viewmodels.TimerPlacer
import org.nortador.timers.agent.ExtendedTimersAgent
import org.slf4j.Logger

/**
 * J1: the modules the program loads (startupModule in main(), then desktopAppModule and
 * soloAppUiModule in OriginApplication) hold a definition for every constructor parameter of
 * every class they define. The extra types are not definitions: values the definitions build or
 * pass themselves, parameters left to their defaults, and the parameters of library classes.
 */
class KoinModulesTest {

    @Test
    fun `every definition of the program's modules finds its dependencies`() {
        // verify checks every constructor parameter of every definition in the three modules
        // against their definitions plus extraTypes; any other type fails the test. A new
        // parameter needs either a definition or, when it is passed in, built or left to its
        // default, an entry here. Listing here a type the program really has to resolve hides a
        // failure that would otherwise show here.
        module { includes(startupModule, desktopAppModule, soloAppUiModule) }.verify(
            extraTypes = listOf(
                // plain values, collections, functions and flows
                String::class, Boolean::class, Int::class, Long::class, Duration::class,
                List::class, Set::class, Lazy::class, Function0::class, Function1::class,
                Flow::class, StateFlow::class, MutableSharedFlow::class, CoroutineContext::class,
                Json::class, Region::class, OS::class, HostOS::class, AppEnvironment::class,
                ProductType::class,
                // built inside the definitions
                AudioStreamAdapter::class, ExtendedTimersAgent::class, Debouncer::class,
                // parameters left to their defaults
                TextToSpeechCache::class, HookRegister::class, AwaitTime::class, TimerPlacer::class,
                TimeSource.WithComparableMarks::class, Logger::class, EventTracker::class,
                OkHttpClient::class,
                // library classes' own parameters (HttpClient, Robot)
                HttpClientEngine::class, HttpClientConfig::class, GraphicsDevice::class,
            )
        )
    }
}
