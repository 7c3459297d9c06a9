/*
 * Looks up the device id and hands it to the crash reporter as user info; each invocation repeats
 * both the lookup and the update.
 */
package org.nortador.desktopapp.crashreporter

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.device.GetDeviceId

internal class CrashReporterPostInitializationSetup(
    private val crashReporter: CrashReporter,
    private val getDeviceId: GetDeviceId
) {
    operator fun invoke() {
        val deviceId = getDeviceId()
        crashReporter.updateUserInfo(deviceId)
    }
}
