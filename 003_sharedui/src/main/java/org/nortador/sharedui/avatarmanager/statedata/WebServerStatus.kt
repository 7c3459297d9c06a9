/*
 * Lists the web server start outcomes that SoloAvatarStateData can hold.
 */
package org.nortador.sharedui.avatarmanager.statedata

enum class WebServerStatus {
    Started,
    FailedOtherSCApp,
    FailedUnknown,
    NotStarted
}
