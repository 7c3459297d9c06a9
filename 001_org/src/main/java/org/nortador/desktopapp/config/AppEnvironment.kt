/*
 * Names three environments, DEV, PROD and LOCAL, as fixed enum constants.
 */
package org.nortador.desktopapp.config

enum class AppEnvironment {
    DEV,
    PROD,
    LOCAL
}
