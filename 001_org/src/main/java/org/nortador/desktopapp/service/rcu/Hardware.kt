/*
 * Holds hardware and firmware revisions as raw, unparsed strings.
 */
package org.nortador.desktopapp.service.rcu

data class Hardware(
    val hardwareRev: String,
    val firmwareRev: String
)
