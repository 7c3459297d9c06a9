/*
 * Opens a caller-supplied reminder link through the desktop wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink

class OpenReminderLinkImpl(
    private val desktopWrapper: DesktopWrapper
) : OpenReminderLink {
    override operator fun invoke(reminderLink: String) {
        // The link is not checked first, so a malformed string throws URISyntaxException to the
        // caller.
        desktopWrapper.browse(URI(reminderLink))
    }
}
