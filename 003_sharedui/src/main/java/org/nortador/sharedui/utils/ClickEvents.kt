/*
 * Click tracking covers buttons by string id, with an optional timer state, and first-run
 * progress.
 */
package org.nortador.sharedui.utils

import org.nortador.sharedui.fxviews.ftue.FtuePageId
import org.nortador.sharedui.fxviews.models.TimerViewState

interface ClickEvents {
    fun track(buttonId: String)
    fun track(buttonId: String, timerViewState: TimerViewState?)
    fun trackFtueCompleted(ftueCompleted: Boolean)
    fun trackFtueRemind(rcuBackButton: Boolean)
    fun trackFtuePageChange(ftuePageId: FtuePageId)
}
