/*
 * Watches the HID bus for a device that the registry accepts by vendor, product and interface
 * number, makes its serial number the current peer, and passes its reports to the events
 * processor. register starts hid4java with auto start, auto shutdown and scanning turned off, runs
 * that setup on the scope, and attaches a matching device that is already connected. Each later
 * scanForHidDeviceChanges call runs a manual scan, which is what raises the attach and detach
 * callbacks. One device is tracked at a time through an atomic reference, and its read loop runs
 * as a job on the same scope.
 */
package org.nortador.desktopapp.coresdk.usb.hid

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import mu.withLoggingContext
import org.hid4java.HidDevice
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import org.hid4java.event.HidServicesEvent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.UsbLibraries
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao

class HidVendorEventsController(
    private val peerIdProvider: PeerIdProvider,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
    private val deviceDataDao: DeviceDataDao,
    internal val hidVendorEventsProcessor: HidVendorEventsProcessor,
    private val scope: CoroutineScope = CoroutineScope(Executors.newFixedThreadPool(1).asCoroutineDispatcher())
) : HidServicesListener {
    internal val logger = KotlinLogging.logger {}

    private lateinit var hidServices: HidServices
    /**
     * Holds the attached device, or null when there is none.
     */
    private val device = AtomicReference<HidDevice?>(null)
    /**
     * Holds the read loop of the attached device, and is replaced on each new attach.
     */
    private var jobKeyProcessor: Job? = null

    fun register() {
        runCatching {
            val hidServicesSpecification = HidServicesSpecification().apply {
                isAutoStart = false // We'll manage the service's state ourselves in the coroutine below
                isAutoShutdown = false // The shutdown is made when the JVM exits
                scanMode = ScanMode.NO_SCAN // We will handle the scan ourselves
            }
            // Blocks the caller until the service has started and devices already present have
            // been handled, so hidServices is set before any scan is launched.
            runBlocking(scope.coroutineContext) {
                hidServices = UsbLibraries.getHidServices(hidServicesSpecification)
                hidServices.addHidServicesListener(this@HidVendorEventsController)
                hidServices.start()
                handleHidDevicesWhenStarting()
            }
            // A hook is needed here because isAutoShutdown is false.
            Runtime.getRuntime().addShutdownHook(Thread({
                hidServices.shutdown()
            }, "hid4java-shutdown"))
        }.onFailure {
            logger.error("Unable to register HID library", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_HID_REGISTRATION)
        }
    }

    fun scanForHidDeviceChanges(isAttach: Boolean) {
        if (!isAttach) {
            // Cancellation is cooperative, so the read loop stops at its next isActive check,
            // which comes within about one read timeout.
            jobKeyProcessor?.cancel()
            jobKeyProcessor = null
        }
        scope.launch {
            hidServices.scan()
        }
    }

    @Suppress("DEPRECATION")
    override fun hidDeviceAttached(event: HidServicesEvent) {
        event.hidDevice
            .takeIf { it.isNortadorDescriptor() }
            ?.let {
                withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                    attachDevice(event.hidDevice)
                }
            }
    }

    @Suppress("DEPRECATION")
    override fun hidDeviceDetached(event: HidServicesEvent) {
        event.hidDevice
            .takeIf { it.isNortadorDescriptor() }
            ?.let {
                withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                    detachDevice()
                }
            }
    }

    override fun hidFailure(event: HidServicesEvent?) {
        logger.warn { "Event received (but we were not expecting it): $event" }
    }

    override fun hidDataReceived(event: HidServicesEvent?) {
        logger.warn { "Event received (but we were not expecting it): $event" }
    }

    /**
     * Clearing the reference is what lets the next attach succeed, and a second detach only logs.
     */
    private fun detachDevice() {
        device.get()?.let {
            logger.info { "Removing HID paired device. Detaching..." }
            jobKeyProcessor?.cancel()
            peerIdProvider.detachPeer()
            device.set(null)
        } ?: logger.debug { "Removing HID paired device. NOT detaching as is already detached" }
    }

    private fun HidDevice.isNortadorDescriptor() =
        nortadorDeviceRegistry.isNortadorVendorKeyCodeDevice(vendorId, productId, interfaceNumber)

    private fun handleHidDevicesWhenStarting() {
        // Only the first matching device among those already connected is attached.
        hidServices.attachedHidDevices
            .firstOrNull {
                it.isNortadorDescriptor()
            }?.let {
                attachDevice(it)
            }
    }

    private fun attachDevice(device: HidDevice) {
        // Returns the value it found. Null means this device was stored, while a non-null value,
        // for example an already stored device A when B arrives, means B is ignored.
        val hidDevice = this.device.compareAndExchange(null, device)
        if (hidDevice != null) {
            logger.debug { "Found HID paired device. NOT attaching as is already attached: ${device.serialNumber}" }
            return
        }
        logger.info { "Found HID paired device. Attaching: ${device.serialNumber}" }
        peerIdProvider.attachNewPeer(device.serialNumber)

        jobKeyProcessor?.cancel()
        jobKeyProcessor = scope.launch {
            // A device that is already open gets no reader.
            if (device.isClosed) {
                logger.info { "Opening HID paired device..." }
                device.open()
                // The same 5-byte buffer is reused and handed to the processor on every read, so
                // its contents are overwritten by the next read.
                val buffer = ByteArray(5)
                try {
                    while (isActive) {
                        val read = device.read(buffer, 1_000) // 1 second read timeout (1000 millis)
                        // A timeout returns 0 and is skipped, and the loop then rechecks
                        // cancellation.
                        if (read > 0) {
                            hidVendorEventsProcessor.onEvent(buffer)
                        }
                    }
                } catch (e: RuntimeException) {
                    logger.debug { "Runtime exception while reading from the RCU: ${e.message}" }
                } finally {
                    logger.info { "Closing HID paired device..." }
                    device.close()
                }
            } else {
                logger.debug { "NOT opening HID paired device as is already open." }
            }
        }
    }
}
