/*
 * Receives status and diagnostic reports: dongle attachment, key and microphone access, login
 * state, browser and cloud connections, and server status. It also covers app and firmware update
 * steps. Each method takes only the values it reports, such as version pairs or an attempt count.
 */
package org.nortador.sharedui.viewmodels.usecases

interface StatusDiagnosticEvents {
    fun dongleAttached(isAttached: Boolean)
    fun accessKeyEvents(enabled: Boolean)
    fun accessMic(enabled: Boolean)
    fun userLogin(loginState: LoginState)
    fun browserConnected(isConnected: Boolean)
    fun browserConnectionRejected()
    fun cloudConnected(isConnected: Boolean)
    fun serverStatus(status: ObserveWebServerStartedUseCase.Status)
    fun updateCapabilities(os: String, currentVersion: String, capabilities: String)
    fun updateAvailable()
    fun updateIgnored(fromVersion: String, toVersion: String)
    fun updatePerformed()
    fun updateFailed(fromVersion: String, toVersion: String, attempt: Int)
    fun firmwareUpdateAvailable()
    fun firmwareUpdatePerformed(isSuccess: Boolean)
}
