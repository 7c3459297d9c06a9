/*
 * Callbacks for page changes, back clicks, both done choices and enabling FTUE.
 */
package org.nortador.sharedui.fxviews.ftue

interface FTUEListener {
    fun pageChange(pageId: FtuePageId)
    fun backButtonClicked()
    fun doneNotShowAgain(finished: Boolean)
    fun doneRemindMeLater()
    fun enableFtueClicked()
}
