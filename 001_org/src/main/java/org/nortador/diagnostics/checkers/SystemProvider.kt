package org.nortador.diagnostics.checkers

/**
 * App and device details shown by SystemDetailsChecker; none of them is nullable.
 */
data class SystemData(
    val appEnv: String,
    val appVersion: String,
    val deviceId: String,
    val region: String,
    val locale: String,
)

interface SystemProvider {
    suspend fun provide(): SystemData
}
