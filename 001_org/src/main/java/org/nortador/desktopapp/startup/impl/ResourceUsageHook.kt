/*
 * Samples JVM heap, process and machine memory through the JVM memory bean and OSHI, and reports
 * it through Metric gauges, counters and log lines. The constructor gathers the OSHI handles.
 * configureAndGetStaticMetrics then takes a first sample, emits one-off hardware counters and
 * hands the shared AtomicReference holders to gaugeValue. Each scheduled internalExecute after
 * that overwrites those same holders in place via updateValues. Any exception in setup or sampling
 * clears enableMetrics, and from then on the hook does nothing on later runs.
 */
package org.nortador.desktopapp.startup.impl

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.util.concurrent.atomic.AtomicReference
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.Hook
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.SoundCard
import oshi.software.os.OSProcess
import oshi.software.os.OperatingSystem

class ResourceUsageHook(scheduleInMs: Long) : Hook(scheduleInMs) {

    private val metricInstance: Metric = Metric.instance()

    /**
     * Gate for all collection. It is set true only after every handle below was obtained, and the
     * first failure clears it for good.
     */
    private var enableMetrics : Boolean = false
    private var memoryUsage : MemoryUsage? = null
    /**
     * Stays uninitialized if setup throws before this assignment. enableMetrics is then false, so
     * no path reads it.
     */
    private lateinit var hardware : HardwareAbstractionLayer
    private lateinit var os : OperatingSystem
    private var process : OSProcess? = null

    /**
     * Gauge holders, in MiB. The same objects are passed once to gaugeValue and then overwritten
     * on each sample, so they hold 0.0 until the first updateValues.
     */
    private val heapUsedInMB = AtomicReference(0.0)
    private val heapFreeInMB = AtomicReference(0.0)
    private val nativeMemory = AtomicReference(0.0)
    private val virtualMemory = AtomicReference(0.0)
    private val hardwareVirtualMaxMemory = AtomicReference(0.0)
    private val hardwareVirtualInUseMemory = AtomicReference(0.0)
    private val freeMemory = AtomicReference(0.0)
    /**
     * Last seen sound card list. It starts empty, so the first sample with at least one card
     * counts as a change and gets reported.
     */
    private var soundCards : List<SoundCard> = emptyList()

    init {
        try {
            memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
            val si = SystemInfo()
            hardware = si.hardware
            os = si.operatingSystem
            process = os.currentProcess
            enableMetrics = true
        } catch (ex : Exception) {
            // Counts the setup failure. The hook still exists and runs on schedule, but it stays
            // inert.
            metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
            logger.error(ex) { "Error initializing ResourceUsageHook, disabling collection" }
        }
        // The initial sample runs only when every handle was obtained. A failure here disables the
        // hook before any scheduled run.
        if (enableMetrics) {
            try {
                configureAndGetStaticMetrics()
            } catch (ex : Exception) {
                enableMetrics = false
                metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_INIT_ERROR)
                logger.error(ex) { "Error collecting initial metrics during initialization of ResourceUsageHook, disabling collection" }
            }
        }
    }

    private fun configureAndGetStaticMetrics() {
        // Sample first, so the holders carry real values before they are handed to gaugeValue
        // below, and the current sound cards get reported once.
        updateValues()

        val memoryUsage = this.memoryUsage
        if (memoryUsage != null) {
            // Max and committed heap are passed as fresh one-off references. Nothing updates these
            // two later, so they keep their startup values.
            metricInstance.gaugeValue(MetricName.MEMORY_JVM_MAX, AtomicReference(formatSize(memoryUsage.max)))
            metricInstance.gaugeValue(MetricName.MEMORY_JVM_COMMITTED, AtomicReference(formatSize(memoryUsage.committed)))
        } else {
            logger.error { "Unable to collect JVM metrics" }
        }

        metricInstance.gaugeValue(MetricName.HW_TOTAL_MEMORY, AtomicReference(formatSize(hardware.memory.total)))
        metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_MAX, hardwareVirtualMaxMemory)
        metricInstance.gaugeValue(MetricName.HW_VIRTUAL_MEMORY_IN_USE, hardwareVirtualInUseMemory)
        metricInstance.gaugeValue(MetricName.HW_AVAILABLE_MEMORY, freeMemory)
        // TODO: Include Swap Used and Total

        val processorName = hardware.processor.processorIdentifier.name
        val processorId = hardware.processor.processorIdentifier.processorID
        val processorStepping = hardware.processor.processorIdentifier.stepping
        val processorFamily = hardware.processor.processorIdentifier.family
        val processorArchitecture = hardware.processor.processorIdentifier.microarchitecture
        logger.info{"processor information: name=$processorName, id=$processorId, stepping=$processorStepping, family=$processorFamily, architecture=$processorArchitecture"}

        val systemModel = hardware.computerSystem.model
        val systemManufacturer = hardware.computerSystem.manufacturer
        val systemSerialNumber = hardware.computerSystem.serialNumber
        val motherBoardManufacturer = hardware.computerSystem.baseboard.manufacturer
        val motherBoardModel = hardware.computerSystem.baseboard.model
        val motherBoardVersion = hardware.computerSystem.baseboard.version
        val motherBoardSerialNumber = hardware.computerSystem.baseboard.serialNumber
        val firmwareName = hardware.computerSystem.firmware.name
        val firmwareVersion = hardware.computerSystem.firmware.version
        val firmwareManufacturer = hardware.computerSystem.firmware.manufacturer
        val firmwareDescription = hardware.computerSystem.firmware.description
        val firmwareReleaseDate = hardware.computerSystem.firmware.releaseDate

        metricInstance.counterIncrement(MetricName.HW_SYSTEM, listOf(Pair("model - manufacturer", "$systemModel - $systemManufacturer")))
        logger.info{"hardware system information: model=$systemModel, manufacturer=$systemManufacturer, serialNumber=$systemSerialNumber"}
        logger.info{"motherboard information: model=$motherBoardModel, manufacturer=$motherBoardManufacturer, version=$motherBoardVersion, serialNumber=$motherBoardSerialNumber"}
        logger.info{"firmware information: name=$firmwareName, version=$firmwareVersion, manufacturer=$firmwareManufacturer, description=$firmwareDescription, releaseDate=$firmwareReleaseDate"}

        metricInstance.gaugeValue(MetricName.MEMORY_JVM_USAGE, heapUsedInMB)
        metricInstance.gaugeValue(MetricName.MEMORY_JVM_FREE, heapFreeInMB)
        metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_ALLOCATED, nativeMemory)
        metricInstance.gaugeValue(MetricName.MEMORY_NATIVE_VIRTUAL, virtualMemory)
    }

    /**
     * Periodic entry point. After any exception the flag is cleared, so every later call returns
     * at once without sampling.
     */
    override suspend fun internalExecute() {
        if (enableMetrics) {
            try {
                updateValues()
            } catch (ex : Exception) {
                enableMetrics = false
                metricInstance.counterIncrement(MetricName.RESOURCE_HOOK_COLLECT_ERROR)
                logger.error(ex) { "Error collecting periodic metrics, disabling collection" }
            }
        }
    }

    private fun updateValues() {
        // MemoryUsage is only a snapshot, so it is read again on every update
        if (this.memoryUsage != null) {
            this.memoryUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
        }
        val memoryUsage = this.memoryUsage
        if (memoryUsage != null) {
            val heapUsed = memoryUsage.used
            val heapCommitted = memoryUsage.committed

            // Free is measured against committed heap, not max. For example, 512 MiB committed and
            // 384 MiB used gives 128.0.
            heapFreeInMB.set(formatSize(heapCommitted - heapUsed))
            heapUsedInMB.set(formatSize(heapUsed))
        } else {
            logger.error { "Unable to collect JVM metrics" }
        }

        val process = this.process
        if (process != null) {
            // Refreshes the OSHI process snapshot, so the sizes below are current rather than
            // those taken at construction.
            process.updateAttributes()

            nativeMemory.set(formatSize(process.residentSetSize))
            virtualMemory.set(formatSize(process.virtualSize))
        } else {
            logger.error { "Unable to collect process metrics" }
        }

        freeMemory.set(formatSize(hardware.memory.available))
        hardwareVirtualMaxMemory.set(formatSize(hardware.memory.virtualMemory.virtualMax))
        hardwareVirtualInUseMemory.set(formatSize(hardware.memory.virtualMemory.virtualInUse))

        // If the list of sound cards changes, we send an update.
        val soundCards = this.soundCards
        // Whenever the count or any card's fields differ from the previous sample, every current
        // card is reported, not just the new ones.
        if (checkChange(soundCards, hardware.soundCards)) {
            for (it in hardware.soundCards) {
                metricInstance.counterIncrement(MetricName.HW_SOUNDCARD, listOf(Pair("name", it.name)))
                logger.info{"sound card information: name=${it.name}, driverVersion=${it.driverVersion}, codec=${it.codec}"}
            }
        }
        // Stored after the comparison, so the next sample compares against this one.
        this.soundCards = hardware.soundCards
    }

    /**
     * Compares by position, so the same cards in a different order count as a change. Two empty
     * lists count as unchanged.
     */
    private fun checkChange(prevSoundCards: List<SoundCard>, currentSoundCards: List<SoundCard>): Boolean {
        if (prevSoundCards.size != currentSoundCards.size) {
            return true
        }
        for (i in prevSoundCards.indices) {
            if ((prevSoundCards[i].name != currentSoundCards[i].name) ||
                (prevSoundCards[i].driverVersion != currentSoundCards[i].driverVersion) ||
                    (prevSoundCards[i].codec != currentSoundCards[i].codec)) {
                return true
            }
        }
        return false
    }

    /**
     * Converts bytes to MiB as a fraction; for example, 1,572,864 bytes gives 1.5.
     */
    private fun formatSize(size : Long) : Double {
        val mb = 1024.0 * 1024.0
        return size / mb
    }
}
