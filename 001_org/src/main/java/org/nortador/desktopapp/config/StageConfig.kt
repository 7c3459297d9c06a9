package org.nortador.desktopapp.config

import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addMapSource
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.sources.EnvironmentVariablesPropertySource
import com.sksamuel.hoplite.watch.ReloadableConfig
import org.nortador.sharedui.regionselection.Region
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

const val URL_LOCAL = "ws://localhost:3000"

/**
 * LOCAL shares the dev properties file; only PROD picks a file by region, and UK is the only
 * region with its own file.
 */
fun AppEnvironment.getFile(region: Region): String =
    when (this) {
        AppEnvironment.LOCAL,
        AppEnvironment.DEV -> "/dev.properties"
        AppEnvironment.PROD -> when (region) {
            Region.UK -> "/prod.eu.properties"
            else -> "/prod.properties"
        }
    }

/**
 * Holds the application config, reloaded periodically, and the environment config derived from it.
 * The environment config is loaded from these sources, in this precedence order:
 * - Environment variables prefixed with [ENV_VARS_PREFIX]
 * - cloudUrl override when running locally
 * - Properties file specific to the environment
 */
class StageConfig(interval: Duration, private val region: Region) {

    companion object {
        const val ENV_VARS_PREFIX = "nortador_"
    }

    private val appConfig = AtomicReference<AppConfig>()
    private val envConfig = AtomicReference<EnvironmentConfig>()

    // AppConfig may change when a system property changes
    private val appConfigReloader = ReloadableConfig(getAppConfigLoaderBuilder(), AppConfig::class)
        .addInterval(interval)

    /**
     * Order matters: loadEnvConfig reads appEnv from appConfig, so appConfig must be set first,
     * both here and on each reload.
     */
    init {
        appConfig.set(appConfigReloader.latest)
        loadEnvConfig()
        appConfigReloader.subscribe { newConf ->
            appConfig.set(newConf)
            loadEnvConfig()
        }
    }

    val applicationConfig: AppConfig
        get() = appConfig.get()

    val environmentConfig: EnvironmentConfig
        get() = envConfig.get()

    /**
     * Rebuilds the loader on every call, so a changed appEnv selects a different properties file
     * and decides again whether the local cloudUrl override applies.
     */
    private fun loadEnvConfig() {
        // 1. Hoplite has 2 sources for environment variables (System env vars & System props)
        // 2. We use the well known system property `config.override.<propName>` specified by Hoplite
        //    to reload AppConfig when the system property changes
        // 3. Hoplite expects to find environment variables matching the property names in AppConfig, but, to avoid
        //    conflicting with other environment variables, we only read those using a prefix

        val confBuilder = ConfigLoaderBuilder.default()
            .addPropertySource(
                EnvironmentVariablesPropertySource(
                    useUnderscoresAsSeparator = true,
                    allowUppercaseNames = true,
                    prefix = ENV_VARS_PREFIX
                )
            )

        // Sources added earlier take precedence, so this map sits between the prefixed env vars
        // and the properties file and only overrides the file's cloudUrl.
        if (applicationConfig.appEnv == AppEnvironment.LOCAL) {
            // If we are running locally we override cloudUrl with the default specified in URL_LOCAL
            confBuilder.addMapSource(mapOf("cloudUrl" to URL_LOCAL))
        }

        val configLoader = confBuilder.addResourceSource(applicationConfig.appEnv.getFile(region))
            .build()
        // Throws if a required property is missing; on a reload the previous envConfig then stays
        // in place because set is never reached.
        val envProps = configLoader.loadConfigOrThrow<EnvironmentConfig>()
        envConfig.set(envProps)
    }

    fun updateEnvironment(appEnvironment: AppEnvironment) {
        // This takes effect only at the reloader's next interval tick, not on return; until then
        // both getters return the old values.
        System.setProperty("config.override.appEnv", appEnvironment.name)
    }
}
