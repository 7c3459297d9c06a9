/*
 * Contract for USB access to the dongle and remote: registration, dongle lookup, an installation
 * check, firmware writes, buzzing and verification. Events are shared through rcuFirmwareUpdate,
 * and writeDeviceFirmware takes one entry per device and returns a deferred Boolean.
 */
package org.nortador.desktopapp.coresdk.usb

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import net.codecrete.usb.UsbDevice
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

interface USBProvider {

    val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent>

    val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider

    val usbRemoteInfoProvider: USBRemoteInfoProvider

    suspend fun register(): Boolean

    fun getAttachedDongle(): UsbDevice?

    suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean

    suspend fun writeDeviceFirmware(updateInformation: List<USBRemoteUpdateInformation>): Deferred<Boolean>

    fun buzzRemote()

    suspend fun verifyRemote(): RemoteStatus
}
