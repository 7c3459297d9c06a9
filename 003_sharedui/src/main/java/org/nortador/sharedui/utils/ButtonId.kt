/*
 * Identifiers for clickable controls such as the tray icon, timer, toolbar, menu and account
 * buttons.
 */
package org.nortador.sharedui.utils

enum class ButtonId {
    TRAY_ICON,
    TIMER_PLAY_PAUSE,
    TIMER_MINIMIZE,
    TIMER_CLOSE,
    TIMER_ESCAPE,
    CHAT,
    HELP,
    EXPLORE,
    REMOTE_BUZZ,
    PROFILE,
    TEACHER_TOOLKIT,
    TOOLBAR_ESCAPE,
    TOOLBAR_POPUP_MENU_ESCAPE,
    DISAMBIGUATION_ESCAPE,
    XIO_BALL,
    QUIT,
    CHANGE_REGION,
    TERMS_AND_CONDITIONS,
    PRIVACY_POLICY,
    DIAGNOSTIC,
    SUPPORT_INFORMATION,
    LOGIN_LOGOUT
}
