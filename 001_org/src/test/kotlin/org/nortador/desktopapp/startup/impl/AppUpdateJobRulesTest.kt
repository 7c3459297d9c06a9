package org.nortador.desktopapp.startup.impl

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.regionselection.Region
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * J41's rules (CheckForUpdatesHook): a newer version on the download site is announced (notice and
 * attention request); where the app cannot update itself (Linux) the update is only reported as
 * ignored; no newer version, no notice; at the next start a recorded attempt tells whether the
 * update took.
 */
class AppUpdateJobRulesTest {
    private val config = StageConfig(1.minutes, Region.USA)
    /**
     * The expected diagnostics carry this running version.
     */
    private val running = config.applicationConfig.appVersion

    private class FakeUpdateService(private val newer: String?, private val updatable: Boolean) : UpdateService {
        var metaData = ApplicationVersionMetaData(null, false, null, null, null)
        var notices = 0
        var performed = 0
        override fun getApplicationVersionMetaData() = metaData
        override val notifyUserOfUpdate: Flow<Boolean> = MutableStateFlow(false)
        override val notifyUserOfUpdateAvailable: Flow<Int> = MutableStateFlow(0)
        override fun isAppUpdatable() = updatable
        override var latestVersion: String? = null
        override fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData) {
            metaData = applicationVersionMetaData
        }
        /**
         * A non-null newer means an update was found, and it becomes latestVersion.
         */
        override suspend fun checkForUpdate(): Boolean = (newer != null).also { latestVersion = newer }
        override suspend fun performUpdate(): Boolean = true.also { performed++ }
        /**
         * Forced is true, yet nothing may be performed while the app is not updatable.
         */
        override fun isForcedUpdate() = true
        override fun userNotified() {}
        override fun notifyUserOfUpdateAvailable() {
            notices++
        }
    }

    private val diagnostics = CopyOnWriteArrayList<String>()
    /**
     * Each StatusDiagnosticEvents call is recorded as "method[args]", e.g.
     * "updateIgnored[<running>, 99.0.0]". Every method returns null.
     */
    private val statusDiagnosticEvents = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(StatusDiagnosticEvents::class.java),
    ) { _, method, args -> diagnostics += method.name + args.orEmpty().toList(); null } as StatusDiagnosticEvents

    private var attentionRequests = 0
    private val requestAttention = object : RequestAttentionNotificationUseCase {
        override val notifyRequestAttention: SharedFlow<Unit> = MutableSharedFlow()
        override suspend fun invoke() {
            attentionRequests++
        }
    }
    private val installation = object : MsixInstallationInformation {
        // WrongOs marks an installation that is not MSIX.
        override suspend fun getInstallationType() = InstallationType.WrongOs
    }

    private fun hook(updateService: UpdateService) =
        CheckForUpdatesHook(config, updateService, requestAttention, statusDiagnosticEvents, installation, 60.minutes.inWholeMilliseconds)

    /**
     * Polls every 50 ms for up to 10 s, then asserts once more so that a timeout fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun `a newer version is announced, and where the app cannot update itself it is only reported as ignored`() = runBlocking {
        val newer = FakeUpdateService(newer = "99.0.0", updatable = false)
        // run returns before the check has finished, so the test waits for the diagnostic.
        hook(newer).run()
        await { diagnostics.isNotEmpty() }
        assertEquals(1, newer.notices)
        assertEquals(1, attentionRequests)
        assertEquals(listOf("updateIgnored[$running, 99.0.0]"), diagnostics)
        assertEquals(0, newer.performed)

        val latest = FakeUpdateService(newer = null, updatable = false)
        hook(latest).run()
        // An absence can only be shown by waiting. The single diagnostic is still the one from the
        // first hook.
        Thread.sleep(500)
        assertEquals(0, latest.notices)
        assertEquals(1, diagnostics.size)
    }

    @Test
    fun `a recorded attempt is confirmed when the app runs that version and reported failed otherwise`() = runBlocking {
        val updated = FakeUpdateService(newer = null, updatable = false).apply {
            // The attempt targeted the running version. initialize records that version as current
            // and clears the attempt fields.
            metaData = ApplicationVersionMetaData("0.9.0", true, running, 1L, 2)
        }
        hook(updated).initialize()
        await { updated.metaData.tryingUpdateToVersion == null }
        assertEquals(ApplicationVersionMetaData(running, false, null, null, null), updated.metaData)

        val failed = FakeUpdateService(newer = null, updatable = false).apply {
            // The recorded attempt at 99.0.0 did not take, since the app runs another version.
            metaData = ApplicationVersionMetaData(null, false, "99.0.0", 1L, 2)
        }
        hook(failed).initialize()
        await { diagnostics.isNotEmpty() }
        // The report carries the running version, the target and the recorded 2.
        assertEquals(listOf("updateFailed[$running, 99.0.0, 2]"), diagnostics)
        // No current version is set after a failed attempt.
        assertNull(failed.metaData.currentVersion)
    }
}
