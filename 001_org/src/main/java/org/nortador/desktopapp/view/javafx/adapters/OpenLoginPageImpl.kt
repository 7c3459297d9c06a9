/*
 * Hides the avatar, then opens the OAuth2 login address in the browser through the desktop
 * wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage

class OpenLoginPageImpl(
    private val avatarStateManager: BaseAvatarStateManager,
    private val desktopWrapper: DesktopWrapper,
    private val oAuth2Helper: OAuth2Helper
) : OpenLoginPage {
    override fun invoke() {
        // The avatar event is sent first, so the avatar is already hidden even if building the
        // login URI throws.
        avatarStateManager.onEvent(BaseAvatarEvent.ClearToHidden)
        desktopWrapper.browse(URI(oAuth2Helper.loginUrl))
    }
}
