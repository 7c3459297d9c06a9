/*
 * Implementers expose a pageId, one value of the FtuePageId enum.
 */
package org.nortador.sharedui.fxviews.ftue

interface FtuePage {
    val pageId: FtuePageId
}
