package org.nortador.desktopapp.service.rcu

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * J40's rules: a firmware applies only to the device's own hardware version and only when it is
 * newer than what the device runs; the start command carries the CRC-16 of the file as four
 * upper-case hex digits.
 */
class FirmwareUpdateJobRulesTest {

    @Test
    fun `an update is required only for the same hardware and a newer firmware`() {
        val dongle = DeviceSpecs(HardwareVersion("1.2"), FirmwareVersion("7"))
        assertTrue(dongle.requireUpdate("1.2", "8"))
        assertFalse(dongle.requireUpdate("1.2", "7"))
        assertFalse(dongle.requireUpdate("1.2", "6"))
        // Different hardware never updates, even when the firmware is newer.
        assertFalse(dongle.requireUpdate("1.0", "8"))

        val remote = DeviceSpecs(HardwareVersion("1.1"), FirmwareVersion("1.0.0.5"))
        assertTrue(remote.requireUpdate("1.1", "1.0.0.6"))
        assertTrue(remote.requireUpdate("1.1", "V 1.0.1.0_1000"))
        assertFalse(remote.requireUpdate("1.1", "1.0.0.5_99"))
    }

    @Test
    fun `the start command's CRC is CRC-16 CCITT-FALSE in four hex digits`() {
        // "123456789" is the usual CRC check input. CRC-16/CCITT-FALSE gives 29B1 for it.
        assertEquals("29B1", Crc16.printable("123456789".toByteArray()))
        // Empty input returns the initial value FFFF unchanged.
        assertEquals("FFFF", Crc16.printable(ByteArray(0)))
        // The result is always four digits, padded when the value is small.
        assertEquals(4, Crc16.printable(ByteArray(200) { it.toByte() }).length)
    }
}
