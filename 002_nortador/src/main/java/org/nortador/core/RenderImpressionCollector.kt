/*
 * Forwards every collected render to the core's impression logger, emitting nothing further.
 */
package org.nortador.core

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.core.render.Render

internal class RenderImpressionCollector(private val core: BaseClientCore) : FlowCollector<Render> {
    override suspend fun emit(value: Render) {
        core.analyticsRenderImpressionLogger.log(value)
    }
}
