/*
 * Builds device and alternate IDs from a fixed prefix plus either an eight-character random suffix
 * or the demo suffix. An alternate ID can also be made from a device ID by swapping the prefix.
 */
package org.nortador.core.model

import java.util.UUID

private const val DEVICE_PREFIX = "DEV-"
private const val ALTERNATE_PREFIX = "USB-"
internal const val DEMO_ID = "123456A"

fun generateDeviceId(buildForDemoPurposes: Boolean = false): String {
    return DEVICE_PREFIX + generateSuffix(buildForDemoPurposes)
}

fun generateAlternateId(deviceId: String): String {
    // Accepts only the device prefix at the length of a random ID, 4+8=12 characters, so a demo
    // device ID (11 characters) is rejected.
    if (!deviceId.startsWith(DEVICE_PREFIX) || deviceId.length != generateDeviceId().length) throw Exception("Invalid input device identifier")
    val deviceIdWithoutDevicePrefix = deviceId.substringAfter(DEVICE_PREFIX)
    return ALTERNATE_PREFIX + deviceIdWithoutDevicePrefix
}

fun generateAlternateId(buildForDemoPurposes: Boolean = false): String {
    return ALTERNATE_PREFIX + generateSuffix(buildForDemoPurposes)
}

private fun generateSuffix(buildForDemoPurposes: Boolean): String {
    return if (buildForDemoPurposes) {
        DEMO_ID
    } else {
        // The last eight characters of a random UUID are hex digits.
        UUID.randomUUID().toString().takeLast(8)
    }
}
