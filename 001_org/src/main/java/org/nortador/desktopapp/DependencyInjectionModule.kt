package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.nio.file.Paths
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

const val METRIC_PRODUCER_ID = "DesktopApp"

const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

/**
 * createdAtStart is false, so each single here is built lazily on its first lookup rather than
 * when the module loads.
 */
val startupModule = module(createdAtStart = false) {
  configureStartupModule()
}

val desktopAppModule = module(createdAtStart = false) {
  configureDesktopAppModule()
}

/**
 * The params value is wrapped whole by parametersOf, so a null default still passes one null
 * parameter.
 */
inline fun <reified T> getKoinInstance(params: Any? = null): T {
  return object : KoinComponent {
    val value: T by inject { parametersOf(params) }
  }.value
}

inline fun <reified T> getQualifiedKoinInstance(
  qualifier: Qualifier,
  params: Any? = null,
): T {
  return object : KoinComponent {
    val value: T by inject(qualifier) { parametersOf(params) }
  }.value
}

private fun Module.configureStartupModule() {
  single { createPreferencesFileStorage() }
  single { createSqliteDatabase() }
  single { createTokenCredentialsStore() }
  single { createPreferencesMigrator() }
  // The bind makes this single also resolvable as LocaleDao, which
  // createLocalizationInitializeService depends on; without it get<LocaleDao>() has no definition.
  single { createLocaleDao() } bind LocaleDao::class
  single { createRegionDao() } bind RegionDao::class
  single { createLocalizationInitializeService() }
  single { createLogbackService() }
  single { createLogsDirectoryPackager() }
  // Registered under the "static" qualifier only, so every lookup of AppConfig must pass
  // named("static") or Koin will not find it.
  single(named("static")) { createAppConfig() }
  single { createGetProxyConfiguration() }
  single { createHttpClient() }
  single { createOtherDARunningServiceImpl() }
}

/**
 * The "datadir" property must be set on Koin before this single is first resolved, or getProperty
 * throws.
 */
private fun Scope.createPreferencesFileStorage(): PreferencesFileStorage =
  PreferencesFileStorage(getProperty<String>("datadir"))

private fun Scope.createSqliteDatabase(): SqliteDatabase =
  SqliteDatabase(getProperty<String>("datadir"))

private fun Scope.createTokenCredentialsStore(): TokenCredentialsStore =
  getTokenCredentialsStore(getProperty<String>("appname"))

private fun Scope.createPreferencesMigrator(): PreferencesMigrator =
  PreferencesMigrator(getProperty<String>("datadir"))

private fun Scope.createLocaleDao(): LocaleDaoImpl =
  LocaleDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createRegionDao(): RegionDaoImpl =
  RegionDaoImpl(get<PreferencesFileStorage>())

private fun Scope.createLocalizationInitializeService(): LocalizationInitializeServiceImpl {
  val dao = get<LocaleDao>()
  return LocalizationInitializeServiceImpl(dao, get<RegionDao>())
}

private fun Scope.createLogbackService(): LogbackService =
  LogbackService()

private fun Scope.createLogsDirectoryPackager(): LogsDirectoryPackager {
  // The logs folder is resolved against the "datadir" property and made absolute, so a relative
  // datadir still yields a full path.
  val logsDir = Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString()
  // Only macOS gets a crash report directory; on every other host the packager receives null for
  // it.
  val crashReportDir = when (HostOS.hostOs) {
    // Crash reports directory on macOS
    OS.MAC -> Paths.get(System.getProperty("user.home"), "Library", "Logs", "DiagnosticReports")
      .toAbsolutePath().toString()
    else -> null
  }
  return LogsDirectoryPackager(logsDir, crashReportDir)
}

/**
 * getUnsafe throws when the config fails to load, so a bad config surfaces when AppConfig is first
 * resolved rather than as a null value.
 */
private fun Scope.createAppConfig(): AppConfig =
  getAppConfigLoaderBuilder()
    .loadConfig<AppConfig>()
    .getUnsafe()

private fun Scope.createGetProxyConfiguration(): GetProxyConfiguration =
  GetProxyConfiguration()

private fun Scope.createHttpClient(): HttpClient {
  // clientTimeout is read as whole seconds and passed on in milliseconds, so a value of 30 gives a
  // timeout of 30000.
  val timeout = get<AppConfig>(named("static")).clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
  return HttpClient(httpClientConfig(timeout, get<GetProxyConfiguration>()))
}

private fun Scope.createOtherDARunningServiceImpl(): OtherDARunningServiceImpl {
  val config = get<AppConfig>(named("static"))
  return OtherDARunningServiceImpl(config, get<HttpClient>())
}
