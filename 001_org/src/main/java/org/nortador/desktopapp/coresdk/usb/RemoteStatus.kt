/*
 * Result of verifyRemote: the remote is not found, working, or not working.
 */
package org.nortador.desktopapp.coresdk.usb

enum class RemoteStatus {
    NotFound,
    Working,
    NotWorking
}
