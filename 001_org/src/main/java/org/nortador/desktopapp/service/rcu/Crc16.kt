package org.nortador.desktopapp.service.rcu

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) of a firmware image, appended to
 * the start command of a firmware transfer.
 */
object Crc16 {
    fun compute(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return crc
    }

    /**
     * Four upper-case hex digits, e.g. "29B1" for the bytes of "123456789".
     */
    fun printable(data: ByteArray): String = "%04X".format(compute(data))
}
