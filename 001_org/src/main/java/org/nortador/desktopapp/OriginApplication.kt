/*
 * Starts the desktop app from a coroutine on the IO dispatcher, so start() returns before start-up
 * finishes and only the UI steps switch to the JavaFX thread. The order is: read app arguments
 * from Koin, show the splash screen, set up the crash reporter and logging, and run the T0 phase
 * of the early start-up hooks. It then makes sure a region is set, loads the runtime Koin modules
 * and runs the T1 phase. Finally it hands the resolved services to AppInitializer, whose callback
 * shows the main window. Any exception is logged to a crash logger, counted as a start-up error
 * metric and rethrown; stop() shuts down the lazily built SoloApp.
 */
package org.nortador.desktopapp

import javafx.application.Application
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.startup.early.StartUpHookComposite
import org.nortador.desktopapp.startup.early.impl.CrashReporterStartupHook
import org.nortador.desktopapp.startup.early.impl.MacOsArchitectureValidator
import org.nortador.desktopapp.startup.early.impl.MacOsDockIconStarter
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.startup.early.impl.NativeLibrariesManager
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.view.javafx.SoloApp
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.logger
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.splash.SplashScreen
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * Main JFX Application class.
 */
class OriginApplication : Application() {

    /**
     * Built on first access; stop() touches it, so it is created there if nothing used it earlier.
     */
    internal val soloApp: SoloApp by lazy { SoloApp() }

    /**
     * The coroutine scope is local to this call; only the AppInitializer callback below launches
     * into it again.
     */
    override fun start(primaryStage: Stage) {
        val startupScope = CoroutineScope(Dispatchers.IO)
        startupScope.launch {
            try {
                // A missing "appargs" property becomes an empty array, so restartingFromCrash
                // returns false and the splash screen is shown.
                val appArgs: Array<String> = getKoin().getProperty("appargs") ?: arrayOf()
                val isRestartingFromCrash = restartingFromCrash(appArgs)

                // Display splash screen unless restarting after a crash
                if (!isRestartingFromCrash)
                    // The splash screen is a JavaFX node, so it is shown on the JavaFX thread
                    // while this coroutine waits.
                    withContext(Dispatchers.JavaFx) { SplashScreen.show() }

                // Get config for running runtime tasks: i.e. setup CrashReporter before proceeding
                val appConfig = getKoin().get<AppConfig>(named("static"))

                // Called first without a region so crash reporting is active during the hooks; it
                // is called again with the region once one is known, and the returned reporter
                // records the final breadcrumb.
                val crashReporter = initOrUpdateCrashReporter(appConfig)

                // Populate root data directory into koin properties
                getKoin().setProperty("datadir", AppDataDirectory.appDataDirectory)

                // route java.util.logging output to SLF4J
                SLF4JBridgeHandler.removeHandlersForRootLogger()
                // The existing root handlers are removed before the bridge is installed, so
                // java.util.logging records reach SLF4J without also printing through the default
                // console handler.
                SLF4JBridgeHandler.install()

                // All of these messages are written after the bridge is installed, using the
                // static config resolved above.
                logger.info { "Starting NortadorMind Desktop app: ${appConfig.appVersion} on env ${appConfig.appEnv}; platform ${System.getProperty("os.name")}:${System.getProperty("os.arch")}" }

                logger.debug { "Data directory is ${AppDataDirectory.appDataDirectory}" }
                logger.debug { "Env variables are: " + System.getenv().map{ "${it.key}: ${it.value}"}.joinToString("\n ") }
                logger.debug { "System properties are: " + System.getProperties().map{ "${it.key}: ${it.value}"}.joinToString("\n ") }

                // Run pre-start setup routines
                val precondition: List<StartUpHook> = listOf(
                    MacOsArchitectureValidator(appConfig.appFatBinary),
                    getKoin().get(),
                    NativeLibrariesManager(),
                    MacOsDockIconStarter(appArgs),
                    CrashReporterStartupHook(appArgs),
                )
                // The second list entry is whatever Koin resolves for StartUpHook; the same
                // composite object later runs the T1 phase.
                val startUpHookComposite = StartUpHookComposite(precondition)
                // The T0 phase runs before the runtime modules are loaded, so these hooks can use
                // only the definitions already in Koin.
                startUpHookComposite.runT0()

                // Display region screen, if region is missing. This might happen if user updated from old version of local app
                // In that case we fall back to USA as the default
                val preferencesFileStorage: PreferencesFileStorage = getKoin().get()
                val localizationInitializeService : LocalizationInitializeService = getKoin().get()

                // Example: if first-run data exists but no region is stored, the region is set to
                // USA; if both are null, nothing is set here and the region screen below handles
                // it.
                if (preferencesFileStorage.ftueData != null && localizationInitializeService.region == null) {
                    val defaultRegion = Region.USA
                    localizationInitializeService.setRegionAndLocale(defaultRegion)
                    KotlinLogging.logger {}.info { "Detected application update, setting region to $defaultRegion" }
                }

                // The region is read again here, so a default stored just above is seen at this
                // point.
                localizationInitializeService.region.let { region ->
                    if (region != null) {
                        // Updates the crash reporter with the region once a region is known.
                        initOrUpdateCrashReporter(appConfig, region = region)
                    } else {
                        // the code below will run in the JavaFX ui Thread
                        withContext(Dispatchers.JavaFx) {
                            // Runs on the JavaFX thread because it may show UI; the coroutine
                            // waits until it returns.
                            regionFallback(this@OriginApplication, appArgs, localizationInitializeService, appConfig)
                        }
                    }
                }

                // Apply the selected locale to resources
                localizationInitializeService.setLocaleForResources()

                /**
                 * Setup runtime DI modules, which depend on t0 and config resources.
                 */
                loadKoinModules(listOf(desktopAppModule, soloAppUiModule))
                // The T1 phase comes after loadKoinModules, so these hooks run with the runtime
                // modules already loaded.
                startUpHookComposite.runT1()

                // Setup crash reporter after Koin is fully initialized
                getKoin().get<CrashReporterPostInitializationSetup>().invoke()

                // From here on, every service is resolved only after the runtime modules and the
                // crash reporter setup.
                val logService: LogbackService = getKoin().get()
                val metrics: Metric = Metric.instance()
                val httpServer: HttpServer = getKoin().get()

                val hookComposite: HookComposite = getKoin().get()
                val mainStageConfig = getKoin().get<StageConfig>().applicationConfig

                val persistentConfig: PersistentConfigDao = getKoin().get()
                val deviceDataDao: DeviceDataDao = getKoin().get()
                val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase = getKoin().get()
                val otherDARunningService: OtherDARunningService = getKoin().get()
                // "datadir" was set earlier in this coroutine, so the non-null assertion holds
                // unless the directory value itself was null.
                val applicationDataDirectory: String = getKoin().getProperty<String>("datadir")!!

                // Passed to AppInitializer, which counts the start-up error metrics emitted on it;
                // a MutableSharedFlow with no replay drops emissions made while nobody is
                // collecting.
                val mainWindowInitializeFlow = MutableSharedFlow<MetricName>()
                val hardwareProviders: HardwareProviders = getKoin().get()
                val soloAppWrapper : SoloAppWrapper= getKoin().get()
                val uiHelper : UIHelper = getKoin().get()
                // Read from a static property of PreferencesMigrator rather than from Koin.
                val migrationResult : MigrationResult = PreferencesMigrator.migrationResult

                // AppInitializer receives every dependency directly instead of resolving them
                // itself.
                val appInitializer = AppInitializer(soloAppWrapper, httpServer, hookComposite,
                    observeWebServerStartedUseCase, otherDARunningService, logService, persistentConfig, deviceDataDao,
                    mainStageConfig, applicationDataDirectory, metrics, hardwareProviders,
                    uiHelper, migrationResult, mainWindowInitializeFlow)
                
                appInitializer.initializeUIAndStart {
                    // The callback launches into startupScope on the JavaFX dispatcher, so
                    // showMainWindow runs on the UI thread whichever thread invokes the callback.
                    startupScope.launch(Dispatchers.JavaFx) {
                        showMainWindow(this@OriginApplication, primaryStage)
                    }
                }

                crashReporter.leaveBreadcrumb("App started")

            } catch (e: Exception) {
                // If Koin cannot supply a LogbackService, for example because the failure happened
                // before the modules were loaded, a new instance is created so the error still
                // reaches the crash logger.
                runCatching { getKoin().get<LogbackService>() }.getOrElse { LogbackService() }
                    .let { logService -> KotlinLogging.logger(logService.crashLogger) }
                    .error("Could not start Nortador Origin App, or uncaught exception: ${e.message}", e)
                // The start error is counted before the exception is rethrown, so the metric is
                // recorded even though the coroutine then fails.
                Metric.instance().counterIncrement(MetricName.APP_ERROR_START)
                throw e
            }
        }
    }

    /**
     * The JavaFX base stop runs first, then the SoloApp instance is stopped.
     */
    override fun stop() {
        super.stop()
        soloApp.stop()
    }

    /**
     * Verifies if [OriginApplication] is restarting after a crash. This function will verify if [appArgs]
     * contains the argument used to signal a restart after a crash
     *
     * @param appArgs Array of application arguments
     * @return true if the app is restarting, false otherwise
     */
    internal fun restartingFromCrash(appArgs: Array<String>): Boolean =
        appArgs.contains("--crashed")
}
