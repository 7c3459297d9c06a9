package org.nortador.desktopapp.startup.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * Fetches the remote feature flags every hour while the user is logged in, and at once after each
 * login.
 */
class FetchRemoteConfigHook(
    private val remoteConfig: RemoteConfig,
    private val config: StageConfig,
    private val observeLoginState: ObserveLoginStateUseCase,
) : Hook(1.toDuration(DurationUnit.HOURS).inWholeMilliseconds) {

    /**
     * Each logged-in emission cuts the hourly wait short, so the flags are fetched right after
     * login instead of up to an hour later.
     */
    override suspend fun internalInitialize() {
        observeLoginState.loginState.collect { loginState ->
            if (loginState.isLoggedIn()) {
                interruptDelay()
            }
        }
    }

    /**
     * The flags endpoint needs a logged in user; without one the flags stored on disk stay in use.
     */
    override suspend fun internalExecute() {
        // Checked again on every run, because the user may have logged out between the interrupt
        // and this run.
        if (!config.applicationConfig.isRemoteConfigEnabled || !observeLoginState.isLoggedIn()) {
            return
        }
        remoteConfig.fetch()
    }
}
