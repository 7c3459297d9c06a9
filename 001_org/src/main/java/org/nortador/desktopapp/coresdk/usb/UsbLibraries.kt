package org.nortador.desktopapp.coresdk.usb

import java.util.function.Consumer
import net.codecrete.usb.Usb
import net.codecrete.usb.UsbDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesSpecification
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.config.AppConfig
import org.nortador.stubs.devices.StandInDevices

/**
 * Where the app gets its devices from the USB (java-does-usb) and HID (hid4java) libraries. With
 * the system property nortador.devices=stand-ins (the README's start command sets it), the
 * stand-in dongle and remote of stubs/devices answer instead, under the vendor key code ids of
 * AppConfig.
 */
internal object UsbLibraries {

    private val standIns: StandInDevices? by lazy {
        if (!StandInDevices.isSelected()) return@lazy null
        val appConfig = KoinJavaComponent.getKoin().get<AppConfig>(named("static"))
        StandInDevices.start(
            vendorId = Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceVendorId),
            productId = Integer.decode(appConfig.soloVendorKeyCodeUsbDeviceProductId),
            hidInterfaceNumber = appConfig.soloVendorKeyCodeUsbDeviceInterfaceNumber
        )
    }

    fun getDevices(): Collection<UsbDevice> = standIns?.getDevices() ?: Usb.getDevices()

    fun setOnDeviceConnected(callback: Consumer<UsbDevice>) =
        standIns?.setOnDeviceConnected(callback) ?: Usb.setOnDeviceConnected(callback)

    fun setOnDeviceDisconnected(callback: Consumer<UsbDevice>) =
        standIns?.setOnDeviceDisconnected(callback) ?: Usb.setOnDeviceDisconnected(callback)

    fun getHidServices(specification: HidServicesSpecification): HidServices =
        standIns?.getHidServices(specification) ?: HidManager.getHidServices(specification)
}
