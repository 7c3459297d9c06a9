/*
 * Process exit codes; AppErrorExit.exit passes status straight to exitProcess.
 */
package org.nortador.desktopapp.os

enum class ExitStatus(val status: Int) {
    UnsupportedProductType(1),

    OtherSoloInstance(10),

    OtherSCInstance(11),

    WebServerUnknownError(12),

    WrongArchitecture(20),

    RcuFrozen(50),

    UnhandledException(100),
}
