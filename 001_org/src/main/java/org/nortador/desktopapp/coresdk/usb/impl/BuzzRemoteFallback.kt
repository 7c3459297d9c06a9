package org.nortador.desktopapp.coresdk.usb.impl

/**
 * Always reports the device as not claimable.
 */
internal suspend fun buzzRemoteFallback(): Boolean = false
