/*
 * Names the eight page identifiers that FtuePage implementers report through pageId.
 */
package org.nortador.sharedui.fxviews.ftue

enum class FtuePageId {
    FTUE_START_PAGE,
    FTUE_MENU_PAGE,
    FTUE_FIND_REMOTE_PAGE,
    FTUE_CHAT_PAGE,
    FTUE_AIR_MOUSE_PAGE,
    FTUE_TALK_PAGE,
    FTUE_PERSONALIZATION_PAGE,
    FTUE_PRIVACY_PAGE
}
