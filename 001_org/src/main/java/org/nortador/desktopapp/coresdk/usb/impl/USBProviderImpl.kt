/*
 * Tracks the Nortador USB dongle, runs short commands against its application interface, and
 * streams firmware images to it while reporting progress on a shared flow. An initial scan and a
 * hotplug event flow both go through attach and detach, which set and clear the one device
 * reference that every operation reads. A single mutex serializes all USB access. The firmware
 * update takes the mutex with an owner token, so monitoring events and other operations that
 * arrive during it are skipped instead of queued. Each operation opens the device, claims the
 * application interface, does its work and then releases the device in a finally block. register
 * must run first: it does the initial scan and assigns the monitoring flow.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.UsbException
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.UsbLibraries
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.slf4j.MDC

/**
 * Owns at most one tracked dongle at a time in the device field. register must run before any
 * other call so that the initial scan and the hotplug collection are in place; the coroutine scope
 * is created per instance and is never cancelled here.
 */
@Suppress("UNCHECKED_CAST")
/**
 * @param usbDetectPeriod period to wait between device checks while forcing a reconnect
 */
class USBProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val deviceDataDao: DeviceDataDao,
    private val usbDriverInstaller: USBDriverInstaller,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
    private val hidVendorEventsController: HidVendorEventsController,
    private val dataPlatformEvents: DataPlatformEvents,
    private val usbDetectPeriod: Long = 12_500L,
) : USBProvider {
    companion object {
        /**
         * Interface number claimed before every transfer; IN_ENDPOINT is read for flash progress
         * and OUT_ENDPOINT carries commands and firmware packets.
         */
        const val APP_INTERFACE = 0x04
        const val IN_ENDPOINT = 0x04
        const val OUT_ENDPOINT = 0x05

        /**
         * Commands are plain strings converted with toByteArray, which in Kotlin uses UTF-8, and
         * each is sent as one OUT transfer.
         */
        const val BUZZ_ON_COMMAND = "BuzzONcmd"
        const val NO_OP_COMMAND = "noop"

        const val GET_DONGLE_VERSION_COMMAND = "VERcmd"
        const val GET_RCU_FW_VERSION_COMMAND = "RCUFWVERcmd"
        const val GET_RCU_HW_VERSION_COMMAND = "RCUHWVERcmd"

        const val GET_DONGLE_MAC_ADDRESS_COMMAND = "MACcmd"
        const val GET_RCU_MAC_ADDRESS_COMMAND = "RCUMACcmd"

        const val GET_RCU_BATTERY_LEVEL_COMMAND = "RCUBLcmd"

        /**
         * Owner token passed to deviceMutex.withLock by the firmware update;
         * isUpdatingDeviceFirmware checks for it with holdsLock to tell an update apart from an
         * ordinary operation.
         */
        const val FIRMWARE_UPDATE_MUTEX_OWNER = "FIRMWARE_UPDATE_MUTEX_OWNER"
        /**
         * All delays are in milliseconds and go to delay or sleep.
         */
        const val DELAY_TO_RETRY_BUZZ = 850L
        const val DELAY_TO_RECONNECT_REMOTE = 30_000L
        const val DELAY_BEFORE_FIRMWARE_START_COMMAND = 2_000L
        const val DELAY_BEFORE_FIRMWARE_END_COMMAND = 200L
        const val DELAY_BETWEEN_FIRMWARE_WRITES = 10L
        const val DELAY_FIRMWARE_LISTENING_PROCESS = 1_000L
        /**
         * Passed as the transferIn timeout while waiting for flash progress, so a single read may
         * block for up to 360 000 ms.
         */
        const val RCU_UPDATE_TIMEOUT = 360_000
        /**
         * Wait inserted before each HID rescan on attach and on detach.
         */
        private const val HID_SCAN_SETTLING_DELAY = 200L
    }

    /**
     * A hotplug notification: isAttach is true for a connect and false for a disconnect.
     */
    data class USBMonitoringEvent(val device: UsbDevice, val isAttach: Boolean)

    /**
     * Mutable holder for the specs and MAC of the dongle and of the remote; every field starts as
     * null.
     */
    data class DeviceStaticState(
        var dongleSpecs: DeviceSpecs? = null,
        var dongleMac: String? = null,
        var remoteSpecs: DeviceSpecs? = null,
        var remoteMac: String? = null
    )

    private val logger = KotlinLogging.logger {}
    /**
     * Emits progress, success and failure events during firmware updates. It has no replay, so a
     * collector only sees events emitted after it subscribes.
     */
    private val mutableRcuFirmwareUpdate = MutableSharedFlow<SoloAvatarEvent>()
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent> = mutableRcuFirmwareUpdate
    /**
     * The currently attached Nortador device, or null. attachDevice sets it only when it is null,
     * and detachDevice clears it.
     */
    internal val device = AtomicReference<UsbDevice?>(null)
    /**
     * Serializes USB access among operations, monitoring events and the firmware update.
     */
    private val deviceMutex = Mutex()
    // A failed step (the dongle pulled out in the middle of a firmware transfer) fails its own
    // job only, not the scope that the monitoring and all later operations run in
    private val usbProviderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A single instance serves as both the static and the dynamic remote info provider;
     * detachDevice resets its static state.
     */
    internal val _usbRemoteInfoProvider = USBRemoteInfoProviderImpl(
        this,
        dataPlatformEvents
    )
    override val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider get() = _usbRemoteInfoProvider
    override val usbRemoteInfoProvider: USBRemoteInfoProvider get() = _usbRemoteInfoProvider

    /**
     * Assigned only in initializeMonitoringEventFlow, which register calls, so reading it before
     * register throws UninitializedPropertyAccessException.
     */
    private lateinit var usbMonitoringFlow: Flow<USBMonitoringEvent>
    private var usbMonitoringCollectingJob: Job? = null

    /**
     * Any throwable from these three steps is logged, counted as a registration error and turned
     * into false rather than rethrown.
     */
    override suspend fun register(): Boolean = try {
        hidVendorEventsController.register()
        // Attaches a dongle that is already plugged in, since hotplug callbacks only report later
        // changes.
        checkForNortadorDevices()
        initializeMonitoringEventFlow()
        true
    } catch (ex: Throwable) {
        logger.error("Unable to register USB library", ex)
        Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_REGISTRATION)
        false
    }

    /**
     * Runs asynchronously in the provider scope and holds deviceMutex under the firmware owner
     * token for the whole list, so other operations and monitoring events are dropped until it
     * ends. The Deferred completes with true only if every entry succeeds.
     */
    override suspend fun writeDeviceFirmware(
        updateInformation: List<USBRemoteUpdateInformation>
    ): Deferred<Boolean> = usbProviderScope.async {
        deviceMutex.withLock(FIRMWARE_UPDATE_MUTEX_OWNER) {
            mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateInProgress())
            // all stops at the first entry that yields false. For example, if the first of two
            // entries fails, the second is never sent. An entry yields false when no device is
            // attached, when a step throws, or when the flash listener reports no success.
            val results = updateInformation.all {
                val usbDevice = device.get() ?: return@all false

                try {
                    usbDevice.open()
                    usbDevice.claimInterface(APP_INTERFACE)
                    val deviceType = it.deviceType
                    val startUpdateCommand = it.startUpdateCommand
                    val firmwareFile = it.firmwareFile
                    val endCommand = it.endCommand
                    bulkFirmwareFile(
                        deviceType,
                        startUpdateCommand,
                        firmwareFile,
                        endCommand,
                        usbDevice
                    ).await()
                    // Its Boolean is the result for this entry. Only UsbException is caught inside
                    // it; other throwables reach the catch below.
                    startListeningDeviceFlashProcess(it.deviceType, usbDevice)
                } catch (t: Throwable) {
                    logger.error("Unable to execute firmware update process: ", t)
                    mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
                    Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_OPERATION)
                    false
                } finally {
                    // Runs even after the listener has already released the device on a finished
                    // RCU flash; releaseDevice does nothing once the device is closed.
                    releaseDevice(usbDevice)
                }
            }
            // The final success or failure event is emitted here, once for the whole list, because
            // the listener does not forward terminal results itself.
            mutableRcuFirmwareUpdate.emit(
                if (results) SoloAvatarEvent.RCUFirmwareUpdateSuccess else SoloAvatarEvent.RCUFirmwareUpdateFailed
            )
            results
        }
    }

    /**
     * Returns a Deferred that the caller awaits immediately. A transferOut failure therefore
     * surfaces through await into the caller's catch, and the SupervisorJob keeps that failure
     * from cancelling the provider scope.
     */
    private suspend fun bulkFirmwareFile(
        deviceType: DeviceType,
        startCommand: String,
        firmwareFile: File,
        endCommand: String,
        usbDevice: UsbDevice
    ) = usbProviderScope.async {
        logger.info { "$deviceType firmware update process started" }
        // Sequence: start command, a blocking sleep plus another delay of 2 000 ms each, the file
        // in packets of up to 64 bytes spaced 10 ms apart, a 200 ms pause after end of file, then
        // the end command.
        usbDevice.transferOut(OUT_ENDPOINT, startCommand.toByteArray())
        TimeUnit.MILLISECONDS.sleep(DELAY_BEFORE_FIRMWARE_START_COMMAND)

        var packetCount = 0
        // Reads go into this 64-byte buffer. For example, a 130-byte file is sent as packets of
        // 64, 64 and 2 bytes, leaving packetCount at 3.
        var packet = ByteArray(64)

        firmwareFile.inputStream().buffered().use {
            delay(DELAY_BEFORE_FIRMWARE_START_COMMAND)
            logger.info { "Sending $deviceType firmware file started" }
            while (true) {
                val readBytes = it.read(packet)
                // A read of zero or fewer bytes means end of file, which ends the loop after a
                // short pause.
                if (readBytes <= 0) {
                    delay(DELAY_BEFORE_FIRMWARE_END_COMMAND)
                    break
                }
                packetCount++
                if (readBytes < 64) {
                    packet = packet.copyOfRange(0, readBytes)
                }
                usbDevice.transferOut(OUT_ENDPOINT, packet)
                delay(DELAY_BETWEEN_FIRMWARE_WRITES)
            }
            logger.info { "Sending $deviceType firmware file ended" }
        }

        usbDevice.transferOut(OUT_ENDPOINT, endCommand.toByteArray())
        logger.info { "$deviceType firmware submit process ended, listening firmware flash process is starting" }
    }

    /**
     * For a dongle, success means it shows up again after a forced reconnect. For an RCU, the
     * dongle is polled for progress messages until a terminal result arrives, or until two reads
     * in a row throw. A UsbException anywhere is treated as a disconnect and also forces a
     * reconnect.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    private suspend fun startListeningDeviceFlashProcess(deviceType: DeviceType, usbDevice: UsbDevice): Boolean {
        try {
            when (deviceType) {
                // Returns true when checkForNortadorDevices finds a Nortador device within the two
                // polls of forceDeviceReconnect.
                DeviceType.Dongle -> return forceDeviceReconnect() != null
                DeviceType.Rcu -> {
                    val maxRetries = 2
                    var retryCounter = 0
                    var previousResult: SoloAvatarEvent? = null
                    while (true) {
                        // Leaves the loop with false once the device has been closed, for example
                        // by a detach.
                        if (!usbDevice.isOpened) {
                            return false
                        }
                        delay(DELAY_FIRMWARE_LISTENING_PROCESS)
                        // A read that succeeds resets the failure count, even if it returns no
                        // bytes. A read that throws counts as a failure and yields an empty array,
                        // so two failures in a row end the wait.
                        val result = try {
                            usbDevice.transferIn(IN_ENDPOINT, RCU_UPDATE_TIMEOUT).also {
                                retryCounter = 0
                            }
                        } catch (t: Throwable) {
                            retryCounter++
                            byteArrayOf()
                        }
                        // With maxRetries at 2, the first failed read only loops again, and the
                        // second consecutive one emits a failure and returns false.
                        if (result.isEmpty() && retryCounter >= maxRetries) {
                            logger.error { "$deviceType firmware flash process timed out" }
                            mutableRcuFirmwareUpdate.emit(SoloAvatarEvent.RCUFirmwareUpdateFailed)
                            return false
                        }
                        if (result.isNotEmpty()) {
                            // Replies that do not parse return null and are ignored. Intermediate
                            // progress events are forwarded, while success and failure are only
                            // recorded in previousResult and end the loop.
                            parseUpdateResult(result)?.also {
                                previousResult = it
                                if (it != SoloAvatarEvent.RCUFirmwareUpdateSuccess && it != SoloAvatarEvent.RCUFirmwareUpdateFailed) {
                                    mutableRcuFirmwareUpdate.emit(it)
                                }
                                logger.info { "$deviceType firmware flash process update: $it" }
                                if (it == SoloAvatarEvent.RCUFirmwareUpdateSuccess || it == SoloAvatarEvent.RCUFirmwareUpdateFailed) {
                                    logger.info { "$deviceType firmware flash process ended" }
                                    // Closes the device and waits 30 000 ms before breaking out of
                                    // the loop.
                                    releaseDevice(usbDevice)
                                    delay(DELAY_TO_RECONNECT_REMOTE)
                                    break
                                }
                            }
                        }
                    }
                    // Launched without waiting, so this method returns as soon as the loop ends.
                    triggerDeviceStaticStateUpdate {
                        delay(usbDetectPeriod)
                    }
                    // True only when the last parsed result was a success.
                    return previousResult == SoloAvatarEvent.RCUFirmwareUpdateSuccess
                }
            }
        } catch (ex: UsbException) { }
        // Reached only after a UsbException, since every other path returns first.
        logger.error { "The device $deviceType was disconnected" }
        forceDeviceReconnect()
        return false
    }

    /**
     * Detaches the tracked device, then polls up to twice, waiting usbDetectPeriod before each
     * poll (12 500 ms by default, so up to 25 000 ms in all). It returns the device found, or
     * null. It does not take deviceMutex, so it can run while the firmware update holds it.
     */
    private suspend fun forceDeviceReconnect(): UsbDevice? {
        detachDevice() // Just to force a disconnection
        var retries = 2
        // The post-decrement gives exactly two passes: 2 becomes 1, then 1 becomes 0, and the
        // third check of 0 > 0 stops the loop.
        while (retries-- > 0) {
            delay(usbDetectPeriod)
            val result = checkForNortadorDevices()
            if (result != null) return result
        }
        return null
    }

    /**
     * Does nothing if the device is not open. Any error while closing is logged and not rethrown,
     * so a finally block that calls this cannot replace the original exception.
     */
    private fun releaseDevice(usbDevice: UsbDevice) {
        runCatching {
            if (usbDevice.isOpened) {
                // Failures releasing the interface are ignored, the device is closed anyway
                runCatching {
                    if (usbDevice.getInterface(APP_INTERFACE).isClaimed) {
                        usbDevice.releaseInterface(APP_INTERFACE)
                    }
                }
                usbDevice.close()
                logger.info { "The device has been closed and released" }
            }
        }.onFailure {
            logger.error(it) { "Error releasing the USB device. Has it been unplugged in the middle of an operation?" }
        }
    }

    /**
     * Maps a reply from the flash process to an event, or to null when the bytes match no known
     * pattern.
     */
    private fun parseUpdateResult(data: ByteArray): SoloAvatarEvent? {
        logger.info("${data.size} bytes received from Dongle or RCU update process.")
        // A reply must start with the characters O, T, A. Byte 3 then holds a status code for the
        // first stage. Otherwise, the characters R, C, U at bytes 3 to 5 lead to a status code at
        // byte 6. The characters R, E, S at bytes 6 to 8 lead to a final code at byte 9.
        if (data[0].toInt().toChar() == 'O' && data[1].toInt().toChar() == 'T' && data[2].toInt().toChar() == 'A') {
            if (data[3].toInt() == 0x11) {
                logger.info("Dongle Firmware Update was successful!")
                return SoloAvatarEvent.RCUFirmwareUpdateSuccess
            }
            if (data[3].toInt() == 0x22) {
                logger.info("Dongle OTA Failed,Reason:CRC wrong!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed
            }
            if (data[3].toInt() == 0x33) {
                logger.info("Dongle OTA Failed,Reason:data send stop!")
                return SoloAvatarEvent.RCUFirmwareUpdateFailed
            }
            // For example, "OTARCU" followed by 0x44 yields InProgress(50), and followed by 0x11
            // it yields InProgress(25).
            if (data[3].toInt().toChar() == 'R' && data[4].toInt().toChar() == 'C' && data[5].toInt().toChar() == 'U') {
                if (data[6].toInt() == 0x11) {
                    logger.info("bin_RCU transfer Success!")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(25)
                }
                if (data[6].toInt() == 0x22) {
                    logger.info("bin_RCU transfer Failed,Reason:CRC wrong!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                }
                if (data[6].toInt() == 0x33) {
                    logger.info("bin_RCU transfer Failed,Reason:data send stop!")
                    return SoloAvatarEvent.RCUFirmwareUpdateFailed
                }
                if (data[6].toInt() == 0x44) {
                    logger.info("RCU packet transfer start!")
                    logger.info("Please wait 90 seconds for transfer from dongle to RCU to complete.")
                    return SoloAvatarEvent.RCUFirmwareUpdateInProgress(50)
                }
                // A final code of 0x66 means the RCU flash succeeded; 0x01, 0x02 and 0x03 map to
                // failure, and any other code falls through to null.
                if (data[6].toInt().toChar() == 'R' && data[7].toInt().toChar() == 'E' && data[8].toInt().toChar() == 'S') {
                    if (data[9].toInt() == 0x66) {
                        logger.info("OTA RCU Success! Please wait 10 seconds for RCU to reconnect.")
                        return SoloAvatarEvent.RCUFirmwareUpdateSuccess
                    }
                    if (data[9].toInt() == 0x01) {
                        logger.info("OTA RCU fail,reason:CRC error!\n")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    }
                    if (data[9].toInt() == 0x02) {
                        logger.info("OTA RCU fail,reason:OPCODE error!")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    }
                    if (data[9].toInt() == 0x03) {
                        logger.info("OTA RCU fail,reason:STATE error!")
                        return SoloAvatarEvent.RCUFirmwareUpdateFailed
                    }
                }
            }
        }

        return null
    }

    /**
     * Returns at once. The buzz runs in the provider scope, and errors are only logged.
     */
    override fun buzzRemote() {
        val buzzRemoteOperation: (UsbDevice) -> Boolean = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, BUZZ_ON_COMMAND.toByteArray())
            true
        }
        usbProviderScope.launch {
            try {
                val executeResult = executeOperation(
                    fallBackValue = false,
                    operationName = ::buzzRemote.name,
                    operation = buzzRemoteOperation
                )
                // false comes only from the fallback value, which means the transfer threw. null,
                // which means no device or an update in progress, does not trigger the driver
                // install or the single retry after 850 ms.
                if (executeResult == false) {
                    usbDriverInstaller.install { buzzRemoteFallback() }
                    delay(DELAY_TO_RETRY_BUZZ)
                    executeOperation(fallBackValue = false, operationName = ::buzzRemote.name, operation = buzzRemoteOperation)
                }
            } catch (ex: Throwable) {
                logger.error(ex) { "Error buzzing the remote" }
            }
        }
    }

    /**
     * Sends the no-op command and maps the result: null (no device, an update in progress, or an
     * exception) gives NotFound, true gives Working, and false (the transfer threw) gives
     * NotWorking.
     */
    override suspend fun verifyRemote(): RemoteStatus {
        val verifyRemoteOperation: (UsbDevice) -> Boolean = { usbDevice ->
            usbDevice.transferOut(OUT_ENDPOINT, NO_OP_COMMAND.toByteArray())
            true
        }
        val isWorking = withContext(usbProviderScope.coroutineContext) {
            try {
                executeOperation(
                    fallBackValue = false,
                    operationName = ::verifyRemote.name,
                    operation = verifyRemoteOperation
                )
            } catch (ex: Throwable) {
                logger.error(ex) { "Error verifying remote status" }
                null
            }
        }
        return when {
            isWorking == null -> RemoteStatus.NotFound
            isWorking -> RemoteStatus.Working
            else -> RemoteStatus.NotWorking
        }
    }

    /**
     * Launches the block in the provider scope and does not wait for it.
     */
    private fun triggerDeviceStaticStateUpdate(case: suspend () -> Unit) {
        usbProviderScope.launch {
            case()
        }
    }

    /**
     * Scans every connected USB device, not the tracked one, and returns the first that the
     * registry accepts as an updatable dongle. Enumeration errors are logged and give null.
     */
    override fun getAttachedDongle(): UsbDevice? {
        try {
            return UsbLibraries.getDevices().firstOrNull {
                nortadorDeviceRegistry.isSoloUpdatableDongle(it.vendorId, it.productId)
            }
        } catch (ex: Exception) {
            logger.error { ex.message }
        }
        return null
    }

    /**
     * True only if the tracked device has these exact ids and can be opened and have its interface
     * claimed right now.
     */
    override suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean {
        return device.get()?.let { device ->
            (device.vendorId == vendorId) && (device.productId == productId) && checkIfInterfaceClaimable()
        } ?: false
    }

    /**
     * The operation runs only after open and claim succeed, so the flag stays false when there is
     * no device, an update is in progress, or the claim fails.
     */
    private suspend fun checkIfInterfaceClaimable(): Boolean {
        var isInterfaceClaimable = false
        executeOperation(operationName = ::checkIfInterfaceClaimable.name) {
            isInterfaceClaimable = true
        }
        return isInterfaceClaimable
    }

    /**
     * Bridges the library's connect and disconnect callbacks into a flow. awaitClose keeps the
     * flow open until the collecting job is cancelled.
     */
    private fun initializeMonitoringEventFlow() {
        usbMonitoringFlow = callbackFlow {
            UsbLibraries.setOnDeviceConnected { trySend(USBMonitoringEvent(it, true)) }
            UsbLibraries.setOnDeviceDisconnected { trySend(USBMonitoringEvent(it, false)) }
            awaitClose()
        }
        // collect handles one event at a time, so attach and detach never run concurrently with
        // each other.
        usbMonitoringCollectingJob = usbProviderScope.launch {
            usbMonitoringFlow.collect { processMonitoringEvent(it) }
        }
    }

    /**
     * Events for devices that are not Nortador devices are ignored. A Nortador event attaches or
     * detaches under deviceMutex and is skipped while a firmware update holds it. Failures are
     * logged and counted, never rethrown, so collection keeps going.
     */
    internal suspend fun processMonitoringEvent(event: USBMonitoringEvent) {
        val mdcEntry = deviceIdMDCKey to deviceDataDao.get().deviceId
        val case: suspend () -> Unit = {
            if (isNortadorDescriptor(event.device)) {
                if (event.isAttach) {
                    attachDevice(event.device)
                } else {
                    detachDevice()
                }
            }
        }
        // When a device id is stored, it is put into the logging MDC for the duration of the
        // event. Closing the entry removes the key, and any value that was there before is then
        // written back.
        mdcEntry.second?.also {
            val previousValue = MDC.get(mdcEntry.first)
            MDC.putCloseable(mdcEntry.first, it).use {
                runCatching {
                    getDeviceLock(operationName = ::processMonitoringEvent.name, case)
                }.onFailure {
                    logger.error("Unable to execute USB monitoring operation ", it)
                    Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_MONITORING)
                }
            }
            previousValue?.also { previous -> MDC.put(mdcEntry.first, previous) }
        } ?: runCatching {
            getDeviceLock(operationName = ::processMonitoringEvent.name, case)
        }.onFailure {
            logger.error("Unable to execute USB monitoring operation ", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_MONITORING)
        }
    }

    /**
     * Attaches the first Nortador device found, or detaches when none is present.
     */
    private suspend fun checkForNortadorDevices(): UsbDevice? {
        UsbLibraries.getDevices().firstOrNull(::isNortadorDescriptor)?.also {
            attachDevice(it)
        } ?: detachDevice()
        // Returns whatever is tracked after the scan. This can be a device attached earlier,
        // because attachDevice does not replace an existing one.
        return device.get()
    }

    private fun isNortadorDescriptor(device: UsbDevice): Boolean =
        nortadorDeviceRegistry.isNortadorStandardKeyCodeDevice(device.vendorId, device.productId) ||
            nortadorDeviceRegistry.isNortadorVendorKeyCodeDevice(device.vendorId, device.productId)

    /**
     * compareAndExchange returns the previous value, so null means this call set the field. A
     * second device, or a repeat event for the same device, is only logged at debug level.
     */
    private suspend fun attachDevice(device: UsbDevice) {
        device.takeIf { this.device.compareAndExchange(null, it) == null }?.also { newDevice ->
            logger.info { "Found USB paired device. Attaching: ${newDevice.serialNumber}" }
            delay(HID_SCAN_SETTLING_DELAY)
            hidVendorEventsController.scanForHidDeviceChanges(isAttach = true)
            val serialNumber = newDevice.serialNumber
            peerIdProvider.attachNewPeer(serialNumber)
            // The empty block still launches a coroutine in the provider scope.
            triggerDeviceStaticStateUpdate { }
        } ?: logger.debug { "Found USB paired device. NOT attaching as is already attached: ${device.serialNumber}" }
    }

    /**
     * Runs the HID rescan, detaches the peer and resets the remote info before clearing the field.
     * During these steps, other readers still see the old device.
     */
    private suspend fun detachDevice() {
        device.get()?.also {
            logger.info { "Removing USB paired device. Detaching..." }
            delay(HID_SCAN_SETTLING_DELAY)
            hidVendorEventsController.scanForHidDeviceChanges(isAttach = false)
            peerIdProvider.detachPeer()
            _usbRemoteInfoProvider.resetDeviceStaticState()
            device.set(null)
        }
        ?: logger.debug { "Removing USB paired device. NOT detaching as is already detached" }
    }

    /**
     * Uses Mutex.holdsLock with the firmware owner token, so it is true only while
     * writeDeviceFirmware holds deviceMutex.
     */
    private fun isUpdatingDeviceFirmware(operationName: String): Boolean =
        deviceMutex.holdsLock(FIRMWARE_UPDATE_MUTEX_OWNER).also { isLockedByFirmwareUpdate ->
            if (isLockedByFirmwareUpdate) {
                logger.info { "Aborting operation $operationName because the device is lock by the firmware updating process" }
            }
        }

    /**
     * Skips the block while a firmware update holds the mutex; otherwise it waits for the mutex
     * and runs the block under it.
     */
    private suspend fun getDeviceLock(operationName: String, case: suspend () -> Unit) {
        if (!isUpdatingDeviceFirmware(operationName)) {
            deviceMutex.withLock {
                case()
            }
        }
    }

    /**
     * Returns null when an update is in progress or no device is attached. It returns
     * fallBackValue when opening, claiming or the operation throws. The device is released on
     * every path.
     */
    internal suspend fun <T> executeOperation(
        fallBackValue: T? = null,
        operationName: String,
        operation: (UsbDevice) -> T
    ): T? {
        if (isUpdatingDeviceFirmware(operationName)) {
            return null
        }
        return deviceMutex.withLock {
            val usbDevice = device.get() ?: return@withLock null
            try {
                usbDevice.open()
                usbDevice.claimInterface(APP_INTERFACE)
                operation(usbDevice)
            } catch (t: Throwable) {
                logger.warn("Unable to execute USB operation ", t)
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_OPERATION)
                fallBackValue
            } finally {
                releaseDevice(usbDevice)
            }
        }
    }

    /**
     * Inline wrappers with a fixed number of operations. They fill the unused type parameters with
     * Unit and pass null for the missing operations.
     */
    internal suspend inline fun <T, U> executeOperations(
        operationName: String,
        noinline operation1: (UsbDevice) -> T,
        noinline operation2: (UsbDevice) -> U,
    ): OperationsResults<T, U, Unit, Unit, Unit, Unit, Unit> =
        executeOperations<T, U, Unit, Unit, Unit, Unit, Unit>(
            operationName, operation1, operation2, null, null, null, null, null
        )

    internal suspend inline fun <T, U, V> executeOperations(
        operationName: String,
        noinline operation1: (UsbDevice) -> T,
        noinline operation2: (UsbDevice) -> U,
        noinline operation3: (UsbDevice) -> V,
    ): OperationsResults<T, U, V, Unit, Unit, Unit, Unit> =
        executeOperations<T, U, V, Unit, Unit, Unit, Unit>(
            operationName, operation1, operation2, operation3, null, null, null, null
        )

    internal suspend inline fun <T, U, V, W> executeOperations(
        operationName: String,
        noinline operation1: (UsbDevice) -> T,
        noinline operation2: (UsbDevice) -> U,
        noinline operation3: (UsbDevice) -> V,
        noinline operation4: (UsbDevice) -> W,
    ): OperationsResults<T, U, V, W, Unit, Unit, Unit> =
        executeOperations<T, U, V, W, Unit, Unit, Unit>(
            operationName, operation1, operation2, operation3, operation4, null, null, null
        )

    internal suspend inline fun <T, U, V, W, X> executeOperations(
        operationName: String,
        noinline operation1: (UsbDevice) -> T,
        noinline operation2: (UsbDevice) -> U,
        noinline operation3: (UsbDevice) -> V,
        noinline operation4: (UsbDevice) -> W,
        noinline operation5: (UsbDevice) -> X,
    ): OperationsResults<T, U, V, W, X, Unit, Unit> =
        executeOperations<T, U, V, W, X, Unit, Unit>(
            operationName, operation1, operation2, operation3, operation4, operation5, null, null
        )

    internal suspend inline fun <T, U, V, W, X, Y> executeOperations(
        operationName: String,
        noinline operation1: (UsbDevice) -> T,
        noinline operation2: (UsbDevice) -> U,
        noinline operation3: (UsbDevice) -> V,
        noinline operation4: (UsbDevice) -> W,
        noinline operation5: (UsbDevice) -> X,
        noinline operation6: (UsbDevice) -> Y,
    ): OperationsResults<T, U, V, W, X, Y, Unit> =
        executeOperations<T, U, V, W, X, Y, Unit>(
            operationName, operation1, operation2, operation3, operation4, operation5, operation6, null
        )

    /**
     * Runs the given operations in order, 1 to 7, within a single open and claim. If any of them
     * throws, every result, including those already computed, is replaced by null. The device is
     * released on every path.
     */
    internal suspend fun <T, U, V, W, X, Y, Z> executeOperations(
        operationName: String,
        operation1: (UsbDevice) -> T,
        operation2: (UsbDevice) -> U,
        operation3: ((UsbDevice) -> V)? = null,
        operation4: ((UsbDevice) -> W)? = null,
        operation5: ((UsbDevice) -> X)? = null,
        operation6: ((UsbDevice) -> Y)? = null,
        operation7: ((UsbDevice) -> Z)? = null,
    ): OperationsResults<T, U, V, W, X, Y, Z> {
        if (isUpdatingDeviceFirmware(operationName)) {
            return OperationsResults(null, null, null, null, null, null, null)
        }
        return deviceMutex.withLock {
            // With no device attached, nothing runs and every field is null, the same as when an
            // update is in progress.
            val usbDevice = device.get() ?: return@withLock OperationsResults(null, null, null, null, null, null, null)
            try {
                usbDevice.open()
                usbDevice.claimInterface(APP_INTERFACE)
                OperationsResults(
                    operation1(usbDevice),
                    operation2(usbDevice),
                    operation3?.invoke(usbDevice),
                    operation4?.invoke(usbDevice),
                    operation5?.invoke(usbDevice),
                    operation6?.invoke(usbDevice),
                    operation7?.invoke(usbDevice)
                )
            } catch (t: Throwable) {
                logger.warn("Unable to execute USB operations ", t)
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_USB_OPERATION)
                OperationsResults(null, null, null, null, null, null, null)
            } finally {
                releaseDevice(usbDevice)
            }
        }
    }

    /**
     * A null field can mean that the operation was not supplied, was skipped, or failed, or that
     * it returned null itself.
     */
    data class OperationsResults<T, U, V, W, X, Y, Z>(
        val result1: T?,
        val result2: U?,
        val result3: V?,
        val result4: W?,
        val result5: X?,
        val result6: Y?,
        val result7: Z?,
    )
}
