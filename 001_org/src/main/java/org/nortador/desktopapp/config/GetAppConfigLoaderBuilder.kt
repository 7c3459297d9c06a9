/*
 * Builds a hoplite ConfigLoader that looks up settings first in environment variables and then in
 * a classpath properties resource.
 */
package org.nortador.desktopapp.config

import com.sksamuel.hoplite.ConfigLoader
import com.sksamuel.hoplite.ConfigLoaderBuilder
import com.sksamuel.hoplite.addResourceSource
import com.sksamuel.hoplite.sources.EnvironmentVariablesPropertySource

/**
 * Earlier sources take precedence, so an environment variable overrides the same key in
 * appConfig.properties; only variables with the nortador_ prefix are read, with underscores as
 * path separators.
 */
fun getAppConfigLoaderBuilder(): ConfigLoader =
    ConfigLoaderBuilder.default()
        .addPropertySource(
            EnvironmentVariablesPropertySource(
                useUnderscoresAsSeparator = true,
                allowUppercaseNames = true,
                prefix = "nortador_"
            )
        )
        .addResourceSource("/appConfig.properties")
        .build()
