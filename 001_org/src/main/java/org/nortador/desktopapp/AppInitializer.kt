/*
 * Coordinates desktop app startup: records startup and migration metrics, starts the UI, resolves
 * the stored product type and then either exits or starts hooks, hardware providers and the HTTP
 * server. Construction starts a background collector on errorMetrics, so any MetricName emitted to
 * that flow later becomes two counter increments. initializeUIAndStart must be called after
 * construction and drives the rest of the sequence. A server start failure is handled on an
 * IO-dispatcher coroutine, which checks for other running instances and picks the exit status,
 * dialog text, metric and UI status to report.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mu.KLogger
import mu.KotlinLogging
import mu.withLoggingContext
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.DialogType
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

/**
 * migrationResult is a plain parameter rather than a property because it is only read once, in
 * init.
 */
class AppInitializer(
    private val soloAppWrapper: SoloAppWrapper,
    private val server: HttpServer,
    private val hook: HookComposite,
    private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val otherDARunningService: OtherDARunningService,
    private val logService: LogbackService,
    private val persistentConfigDao: PersistentConfigDao,
    private val deviceDataDao: DeviceDataDao,
    private val appConfig: AppConfig,
    private val dataDir: String,
    private val metrics: Metric,
    private val hardwareProviders: HardwareProviders,
    private val uiHelper: UIHelper,
    migrationResult: MigrationResult,
    private val errorMetrics: MutableSharedFlow<MetricName>,
) {
    private val logger = KotlinLogging.logger { }

    init {
        // Runs before the migration check, so APP_STARTED is counted before any migration metric.
        startErrorMetricsProcessor()

        when (migrationResult) {
            MigrationResult.UNNECESSARY -> { /* no migration needed */
            }
            MigrationResult.CRITICALLY_FAILED -> {
                // The app keeps starting after this branch; only a metric and a warning are
                // recorded.
                metrics.counterIncrement(MetricName.XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED)
                logger.warn { "Xodus migration is no longer possible. Recovered by deleting the Xodus database, clearing the app configuration." }
            }
        }
    }

    private fun startErrorMetricsProcessor() {
        val systemInitScope = CoroutineScope(Dispatchers.IO)

        // send this metric on the IO dispatcher before the errorMetrics collection is launched
        runBlocking(systemInitScope.coroutineContext) {
            metrics.counterIncrement(MetricName.APP_STARTED)
        }

        // Each emitted name is counted twice: emitting APP_ERROR_START_SERVER increments
        // APP_ERROR_START_SERVER and then APP_ERROR_START.
        errorMetrics
            .onEach {
                metrics.counterIncrement(it)
                metrics.counterIncrement(MetricName.APP_ERROR_START)
            }
            .catch { cause ->
                logger.error("Error collecting metrics from AppInitializer: $cause")
            }
            .launchIn(systemInitScope)
    }

    /**
     * The steps run in a fixed order: window flags, solo wrapper start and the caller's block all
     * come before the device data and product type are read.
     */
    suspend fun initializeUIAndStart(block: () -> Unit) {
        logger.debug { "Starting UI" }
        uiHelper.setWindowFlags()

        soloAppWrapper.start()

        block()

        val deviceId = deviceDataDao.get().deviceId

        // the device id is only put into the MDC when it is known
        withLoggingContext(deviceIdMDCKey to deviceId) {
            val productType = determineProductType()

            // Any type other than SOLO takes the exit path, including a value that is still
            // UNDEFINED after determineProductType.
            if (productType != ProductType.SOLO) {
                exitUnknownProductType(productType)
            } else {
                startSoloApp()
            }
        }
    }

    private fun exitUnknownProductType(productType: ProductType) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_UNKNOWN_PRODUCT_TYPE)
        metrics.counterIncrement(MetricName.APP_ERROR_START)

        logger.error("Product type $productType is not implemented. Exiting the application.")

        // The product type is put into the dialog text through its toString via String.format.
        AppErrorExit.exitWithDialog(
            ExitStatus.UnsupportedProductType,
            String.format(Strings.DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE, productType),
        )
    }

    private fun determineProductType(): ProductType {
        val productType = persistentConfigDao.get().productType

        // Only UNDEFINED triggers the fallback, and the fallback writes to persistent config, so
        // the next start reads the stored value directly.
        return if (productType == ProductType.UNDEFINED) {
            handleProductUndefined(appConfig, persistentConfigDao, logger)
        } else {
            productType
        }
    }

    private suspend fun startSoloApp() {
        logger.debug { "Starting chat handler" }
        logger.debug { "Starting hooks" }

        // initialize is called before run.
        hook.initialize()
        hook.run()

        logger.debug { "Registering hardware providers" }
        // The HTTP server starts only inside the callback passed to register, so it never starts
        // before the providers report success.
        hardwareProviders.register {
            logger.debug { "All providers registered OK, so we can start the HTTP server" }

            // runCatching also covers the status notification, so an exception there after a
            // successful server.start is handled as a start failure.
            runCatching {
                server.start()
                observeWebServerStartedUseCase.onWebServerStatusChanged(ObserveWebServerStartedUseCase.Status.Started)
            }.onFailure { cause ->
                CoroutineScope(Dispatchers.IO).launch {
                    handleServerStartFailure(cause)
                }
            }
        }
    }

    private suspend fun handleServerStartFailure(cause: Throwable) {
        logger.error("HTTP server could not be started", cause)

        // The origin-instance check runs before the SC check. Its metrics are incremented directly
        // rather than through errorMetrics.
        val anotherOriginInstanceRunning = otherDARunningService.isAnotherOriginInstance()

        if (anotherOriginInstanceRunning) {
            metrics.counterIncrement(MetricName.APP_ERROR_START_ORIGIN_RUNNING)
            metrics.counterIncrement(MetricName.APP_ERROR_START)

            logger.warn("Another Nortador Origin instance is running...")

            AppErrorExit.exitWithDialog(
                status = ExitStatus.OtherSoloInstance,
                dialogType = DialogType.Informational,
                message = Strings.DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE,
            )
        }

        val isSCRunning = otherDARunningService.isSCInstance()
        // This local logger shadows the class logger, so the messages below go to the crash logger
        // from logService.
        val logger = KotlinLogging.logger(logService.crashLogger)

        logger.error(
            if (isSCRunning) {
                "Unable to start Nortador Origin app because SC DA is running"
            } else {
                "Unable to start DesktopApp properly. Something failed"
            },
        )

        // isSCRunning selects every value reported from here on: UI status, metric, exit status
        // and dialog text.
        val status =
            if (isSCRunning) {
                ObserveWebServerStartedUseCase.Status.FailedOtherSCApp
            } else {
                ObserveWebServerStartedUseCase.Status.FailedUnknown
            }

        observeWebServerStartedUseCase.onWebServerStatusChanged(status)

        val metric =
            if (isSCRunning) {
                MetricName.APP_ERROR_START_SC_RUNNING
            } else {
                MetricName.APP_ERROR_START_SERVER
            }
        // Goes through the collector started in init, which also increments APP_ERROR_START.
        errorMetrics.emit(metric)

        val exitStatus =
            if (isSCRunning) {
                ExitStatus.OtherSCInstance
            } else {
                ExitStatus.WebServerUnknownError
            }

        val dialogMessage =
            if (isSCRunning) {
                Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE
            } else {
                Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE
            }

        AppErrorExit.exitWithDialog(
            status = exitStatus,
            message = dialogMessage,
        )
    }

    /**
     * Takes config, DAO and logger as parameters even though the class holds the same objects as
     * properties.
     */
    private fun handleProductUndefined(
        appConfig: AppConfig,
        persistentConfigDao: PersistentConfigDao,
        logger: KLogger,
    ): ProductType {
        // allowSwitch only produces a warning. It does not change which product type is chosen.
        if (appConfig.allowSwitch) {
            logger.warn("allowSwitch UI has been removed. Trying to use defaultProductType instead")
        }

        // For example, when defaultProductType is null, DEFAULT_PRODUCT_TYPE is stored and the
        // info message below is logged.
        val productType = appConfig.defaultProductType ?: DEFAULT_PRODUCT_TYPE

        persistentConfigDao.updateProductType(productType)

        if (appConfig.defaultProductType == null) {
            logger.info("defaultProductType was not defined, falling back to SOLO")
        }

        // Returns the value read back from the DAO rather than the local productType, so the
        // caller gets whatever the store now holds.
        return persistentConfigDao.get().productType
    }
}
