/*
 * Processor families reported by HostOS; UNKNOWN covers anything neither ARM nor Intel.
 */
package org.nortador.desktopapp.os

enum class Arch {
    UNKNOWN,
    ARM,
    X86;
}
