/*
 * The outcome PreferencesMigrator stores after its T0 check of the data directory.
 */
package org.nortador.desktopapp.startup.early.impl

enum class MigrationResult {
    UNNECESSARY,
    CRITICALLY_FAILED,
}
