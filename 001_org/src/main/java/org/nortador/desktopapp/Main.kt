/*
 * Starts the desktop app: main sets native library paths, builds the Koin container and the app
 * data directory, and registers a metrics shutdown hook. It then stops if another instance holds
 * the mutex or the port, and otherwise hands control to JavaFX. exitDueToOtherDARunning picks the
 * exit path and the metrics for that refusal. initOrUpdateCrashReporter sets up crash reporting
 * and installs an uncaught-exception handler that logs, shows a dialog, calls the previous
 * handler, relaunches and exits.
 */
package org.nortador.desktopapp

import java.awt.Toolkit
import java.io.File
import java.util.Locale
import javafx.application.Application
import javafx.application.Platform
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import mu.KLogger
import mu.KotlinLogging
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.crashreporter.LoadCrashReporterRegionEagerly
import org.nortador.desktopapp.crashreporter.mapToCrashReporterRegion
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.CommandLineConstants
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.relaunchWithSameCommandLine
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.sharedui.logger
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings

fun main(args: Array<String>) {
    setJnaLibraryPaths()

    if (HostOS.hostOs.isMacOS()) {
        // Lets the app's windows appear on top of full-screen apps on macOS.
        overlayFullScreenApps()
    }

    // With implicit exit off, JavaFX does not end the application when its last window closes, so
    // the process keeps running without any open window.
    javafx.application.Platform.setImplicitExit(false)
    startKoin {
        modules(startupModule)
    }
    // This lookup must follow startKoin, because the container and its "static" AppConfig exist
    // only after it.
    val appConfig = getQualifiedKoinInstance<AppConfig>(named("static"))

    // The app name and the raw arguments are stored as Koin properties so that definitions
    // resolved later can read them.
    KoinJavaComponent.getKoin().setProperty("appname", appConfig.appName)
    KoinJavaComponent.getKoin().setProperty("appargs", args)
    AppDataDirectory.init(appConfig)

    val logService = getKoinInstance<LogbackService>()

    // installing metrics flush hook
    val metrics = Metric.instance()
    // The hook is registered before the instance check, so counters recorded on an early exit are
    // flushed when the JVM shuts down.
    installMetricsFlushHook(metrics, logService)

    val otherDARunningService = getKoinInstance<OtherDARunningService>()

    // exitDueToOtherDARunning is a suspend function, so the check runs inside runBlocking, which
    // blocks the main thread until it finishes.
    runBlocking {
        // Check whether another instance is running
        if (
            otherDARunningService.isMutexOwnedByAnotherInstance ||
            otherDARunningService.isNortadorPortInUse()
        ) {
            val logger = mu.KotlinLogging.logger(logService.crashLogger)
            exitDueToOtherDARunning(logger, otherDARunningService, Metric.instance())
        }
    }

    // Application.launch does not return until the JavaFX application has exited.
    Application.launch(OriginApplication::class.java)
}

fun setJnaLibraryPaths() {
    // If app.dir is not set, jna.library.path is left untouched.
    System.getProperty("app.dir")?.let { appDir ->
        val propertyName = System.getProperty("os.name")
        val name = propertyName.lowercase(Locale.getDefault())
        // The lowercased OS name is matched on "win", so "Windows 11" becomes "windows 11" and
        // takes this branch. For example, app.dir=C:\App yields "C:\App;C:\App\..\bin", because
        // the second File is joined unnormalized.
        val jnaPath = if (name.contains("win")) {
            // On Windows: the app directory and its sibling "bin" directory
            val jnaPath1 = File(appDir).absolutePath
            val jnaPath2 = File(appDir, "..\\bin")
            listOf(jnaPath1, jnaPath2).joinToString(File.pathSeparator)
        } else {
            // Elsewhere: the bundled runtime's lib directory and the app directory
            val jnaPath1 = File(appDir, "../runtime/Contents/Home/lib")
            val jnaPath2 = File(appDir).absolutePath
            listOf(jnaPath1, jnaPath2).joinToString(File.pathSeparator)
        }

        System.setProperty("jna.library.path", jnaPath)
    }
}

private fun overlayFullScreenApps() {
    System.setProperty("apple.awt.UIElement", "true")
    // Initializes AWT eagerly once the property is set
    Toolkit.getDefaultToolkit()
}

internal fun initOrUpdateCrashReporter(appConfig: AppConfig, region: Region? = null): CrashReporter {
    // This handler is set first. Whatever handler is in place after CrashReporter.initialize is
    // captured as the previous handler.
    Thread.setDefaultUncaughtExceptionHandler { _, _ ->
        Platform.exit()
    }

    // The region is resolved only when the reporter calls this lambda. The given region is mapped,
    // and if it is null or maps to null, the region is loaded through
    // LoadCrashReporterRegionEagerly.
    val crashReporterRegionLambda: () -> CrashReporter.Region = {
        region?.mapToCrashReporterRegion() ?: LoadCrashReporterRegionEagerly()()
    }
    val crashReporter =
        CrashReporter.instance.also {
            // initializing crash reporting
            it.initialize(appConfig.appVersion, appConfig.appEnv.name, crashReporterRegionLambda)
        }

    val defaultExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    // Each call replaces the process-wide handler, and the replaced handler becomes the one
    // chained to.
    Thread.setDefaultUncaughtExceptionHandler { thread: Thread, exception: Throwable ->
        logger.error { "Uncaught exception in thread ${thread.name}: ${exception.message}" }
        logger.error { "Uncaught exception stacktrace ${exception.stackTraceToString()}" }

        // The dialog has to be built on the JavaFX thread, so it is queued with runLater.
        Platform.runLater {
            AppErrorExit.exitWithDialog(
                ExitStatus.UnhandledException,
                String.format(
                    Strings.DIALOG_CRASH_MESSAGE,
                    exception.message,
                )
            ) {
                // The previous handler is skipped only for an UnsatisfiedLinkError whose message
                // contains SoloNativeUIHelper.
                val isLoadLibraryException =
                    (exception is UnsatisfiedLinkError) && exception.message?.contains("SoloNativeUIHelper") == true
                // Failures to load the native UI helper are not passed on to the previous handler.
                if (!isLoadLibraryException) {
                    defaultExceptionHandler?.uncaughtException(thread, exception)
                }

                // The program comes back, without the splash, once this process has ended.
                runCatching { relaunchWithSameCommandLine(appConfig.updateRestartDelay, CommandLineConstants.CRASHED_FLAG) }
                    .onFailure { logger.error(it) { "Unable to restart after the uncaught exception" } }
                // The process exits with the UnhandledException status whether or not the relaunch
                // succeeded.
                exitProcess(ExitStatus.UnhandledException.status)
            }
        }
    }

    return crashReporter
}

// this method is for tracking muliple exit methods and metrics for them
suspend fun exitDueToOtherDARunning(
    logger: KLogger,
    otherDARunningService: OtherDARunningService,
    metrics: Metric
) {
    // Each branch increments its own counter and APP_ERROR_START. The second condition checks
    // whether the other process is an Origin instance.
    if (
        otherDARunningService.isMutexOwnedByAnotherInstance ||
        otherDARunningService.isAnotherOriginInstance()
    ) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_ORIGIN_RUNNING)
        metrics.counterIncrement(MetricName.APP_ERROR_START)
        logger.warn(
            "Another Nortador Origin instance is running, trying to bring the other instance to the front..."
        )
        otherDARunningService.bringOtherOriginInstanceToFront()

        AppErrorExit.exit(ExitStatus.OtherSoloInstance)
    }

    if (otherDARunningService.isSCInstance()) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_SC_RUNNING)
        metrics.counterIncrement(MetricName.APP_ERROR_START)
        logger.error("Unable to start Nortador Origin app because SC DA is running")

        AppErrorExit.exitWithDialog(
            ExitStatus.OtherSCInstance,
            Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE
        )
    }

    // This path is reached when neither the Origin check nor the SC check matched, so it is
    // reported as an unknown web server error.
    metrics.counterIncrement(MetricName.APP_ERROR_START_SERVER)
    metrics.counterIncrement(MetricName.APP_ERROR_START)
    logger.error("Unable to start DesktopApp properly. Something failed")
    AppErrorExit.exitWithDialog(
        ExitStatus.WebServerUnknownError,
        Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE
    )
}

// For Flushing Metrics even the application is suddenly stopped
private fun installMetricsFlushHook(metrics: Metric, logService: LogbackService) {
    // The hook flushes metrics, then stops the metrics logger's appender so that its output is
    // written. It then sleeps one second, which holds up JVM shutdown for that long.
    val flushThread = Thread(
        {
            metrics.flush()
            // If no appender is found for the metrics logger, nothing is stopped.
            val appender = logService.getAppenderByLoggerName(logService.metricsLogger)
            appender?.stop()
            Thread.sleep(1000)
        },
        "metrics-flush-shutdown-thread"
    )
    Runtime.getRuntime().addShutdownHook(flushThread)
}
