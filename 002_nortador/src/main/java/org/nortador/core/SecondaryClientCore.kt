package org.nortador.core

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface of the secondary client core, which joins the space of the primary device it is
 * paired with.
 */
interface SecondaryClientCore : ClientCore {
    /**
     * Client id of the paired primary device; null while unpaired.
     */
    val peerId: StateFlow<String?>
}
