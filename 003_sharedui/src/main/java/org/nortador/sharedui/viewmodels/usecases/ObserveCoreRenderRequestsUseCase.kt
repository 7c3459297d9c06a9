/*
 * Supplies Render requests as a plain Flow, which has no current value to read.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import org.nortador.core.render.Render

interface ObserveCoreRenderRequestsUseCase {
    val coreRenderRequests: Flow<Render>
}
