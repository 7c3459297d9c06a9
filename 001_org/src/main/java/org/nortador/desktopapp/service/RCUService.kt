/*
 * A single non-suspending call, buzzRemote, with no arguments or result.
 */
package org.nortador.desktopapp.service

interface RCUService {
    fun buzzRemote()
}
