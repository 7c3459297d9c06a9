/*
 * Manages ExtendedTimer instances keyed by string id, exposing the current list as a StateFlow.
 * Creation and the show, hide, compact and expand calls are plain functions, while playback
 * changes such as pause, restart, cancel and extend suspend.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.nortador.timers.domain.ExtendedTimer

interface ExtendedTimersUseCase {
    val timers: StateFlow<List<ExtendedTimer>>

    fun create(id: String, tag: String?, style: ExtendedTimer.Style, time: Duration)
    suspend fun playOrPause(id: String)
    suspend fun resume(id: String)
    suspend fun pause(id: String)
    suspend fun restart(id: String)
    suspend fun cancel(id: String)
    suspend fun extend(id: String, duration: Duration)
    fun show(id: String)
    fun hide(id: String)
    fun compact(id: String)
    fun expand(id: String)
}
