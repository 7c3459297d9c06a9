package org.nortador.desktopapp

import kotlin.test.Test
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.dsl.module
import org.koin.test.verify.verify
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.regionselection.Region

/**
 * J1: the modules the program loads (startupModule in main(), then desktopAppModule and
 * soloAppUiModule in OriginApplication) hold a definition for every constructor parameter of
 * every class they define. The extra types are values the definitions pass themselves.
 */
class KoinModulesTest {

    @Test
    fun `every definition of the program's modules finds its dependencies`() {
        module { includes(startupModule, desktopAppModule, soloAppUiModule) }.verify(
            extraTypes = listOf(
                String::class,
                Boolean::class,
                Int::class,
                Long::class,
                Duration::class,
                OS::class,
                HostOS::class,
                Region::class,
                Json::class,
                CoroutineScope::class,
                Lazy::class,
                List::class,
                Set::class,
                Function0::class,
                Function1::class,
            )
        )
    }
}
