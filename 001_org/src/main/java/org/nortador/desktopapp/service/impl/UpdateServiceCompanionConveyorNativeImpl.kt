/*
 * Adapts the Conveyor SoftwareUpdateController to UpdateServiceCompanion. The version queries and
 * the update trigger each call isServiceAvailable first, and that method asks the controller every
 * time, so their results follow what the controller currently reports. The updatable flag and the
 * lazy forced-update flag are answered without touching the controller.
 */
package org.nortador.desktopapp.service.impl

import dev.hydraulic.conveyor.control.SoftwareUpdateController
import dev.hydraulic.conveyor.control.SoftwareUpdateController.Availability
import mu.KotlinLogging
import org.nortador.desktopapp.service.UpdateServiceCompanion

class UpdateServiceCompanionConveyorNativeImpl(
    private val updatable: Boolean,
    private val forceUpdate: Lazy<Boolean> = lazy { false },
) : UpdateServiceCompanion {

    private val logger = KotlinLogging.logger {}
    // May be null; then isServiceAvailable is false, both versions are null and performUpdate
    // returns false.
    private val controller: SoftwareUpdateController? = SoftwareUpdateController.getInstance()

    override fun isServiceAvailable() = controller?.canTriggerUpdateCheckUI()?.let {
        when (it) {
            Availability.AVAILABLE -> true
            Availability.UNIMPLEMENTED,
            Availability.UNSUPPORTED_PACKAGE_TYPE,
            Availability.NON_GUI_APP,
            Availability.OTHER -> false
        }
    } ?: false

    override fun isAppUpdateEnabled() = updatable

    override fun isForcedUpdate() = forceUpdate.value

    override fun getCurrentVersion() = if (isServiceAvailable()) {
        controller?.currentVersion?.version
    } else {
        null
    }

    override fun getLatestVersion() =
        if (isServiceAvailable()) {
            // A failing repository lookup is logged and turned into null instead of being thrown.
            runCatching { controller?.currentVersionFromRepository?.version }
                .onFailure { logger.error(it) { "Error retrieving latest app version" } }
                .getOrNull()
        } else null

    override fun performUpdate(): Boolean {
        return if (!isServiceAvailable()) {
            false
        } else if (controller?.canTriggerUpdateCheckUI() == Availability.AVAILABLE){
            controller?.triggerUpdateCheckUI()
            true
        } else false
    }
}
