/*
 * Wraps a login-state flow as a Boolean license-validity flow.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.usecases.LoginState

internal class LicenseValidityFlow(private val upstream: Flow<LoginState>) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of the upstream, with its own mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(
        LicenseValidityCollector(
            downstream = collector,
        )
    )
}
