/*
 * Serializable snapshot of eight boolean health flags for cloud, browser, dongle, login,
 * subscription, permissions and web server.
 */
package org.nortador.desktopapp.http

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names, so renaming any property changes the encoded form.
 */
@Serializable
data class Diagnostic(
    val isCloudConnected: Boolean,
    val isBrowserConnected: Boolean,
    val isUsbDongleAttached: Boolean,
    val isUserLoggedIn: Boolean,
    val isUserSubscriptionValid: Boolean,
    val areAccessibilityPermissionsEnabled: Boolean,
    val areMicrophonePermissionsEnabled: Boolean,
    val isWebServerStarted: Boolean,
)
