/*
 * Gives a Micrometer step-registry config whose keys use the "emf" prefix, plus a DEFAULT
 * instance.
 */
package org.nortador.desktopapp.metrics

import io.micrometer.core.instrument.step.StepRegistryConfig

@Suppress("FINALITY")
interface EMFLoggingRegistryConfig : StepRegistryConfig {
    override fun prefix(): String {
        return "emf"
    }

    companion object {
        val DEFAULT: EMFLoggingRegistryConfig = object : EMFLoggingRegistryConfig {
            override fun get(key: String): String? {
                // Returning null for each key makes every setting fall back to its default.
                return null
            }
        }
    }
}
