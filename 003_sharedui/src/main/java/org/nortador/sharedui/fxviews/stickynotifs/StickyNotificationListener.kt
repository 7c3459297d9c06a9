/*
 * Callback through which a row's close click reports the sticky notification that row was showing.
 */
package org.nortador.sharedui.fxviews.stickynotifs

import org.nortador.sharedui.viewmodels.StickyNotification

interface StickyNotificationListener {

    fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification)
}
